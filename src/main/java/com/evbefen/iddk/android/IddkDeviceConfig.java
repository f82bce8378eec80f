/*
 * Plain holder of the settings stored on the device, filled and read one field at a time through
 * its setters and getters. Every field starts at zero, false or null, and none of the setters
 * checks a range or ties one field to another.
 */
package com.evbefen.iddk.android;

/**
 * Settings stored on the device; the fields after the baud rate apply to firmware newer than
 * 0x2001B, and the sleep settings to firmware with power management.
 */
public class IddkDeviceConfig
{
	/**
	 * The byte fields (encryptionMode, streamScale, streamFormat, compressionQuality, flowControl,
	 * sleepMode) are signed. A code above 127 must be cast on the way in and reads back negative:
	 * (byte) 200 is stored and returned as -56.
	 */
	private byte encryptionMode = 0;
	private boolean enableDeduplication = false;
	/**
	 * Both thresholds are floats defaulting to 0 and pass through their setters unchanged, with no
	 * bounds applied here.
	 */
	private float deduplicationThreshold = 0;
	private float authenThreshold = 0;
	private boolean supervisedEnrollment = false;
	private boolean dataClosure = false;
	private boolean enableStream = false;
	private byte streamScale = 0;
	private byte streamFormat = 0;
	private byte compressionQuality = 0;
	/**
	 * baudrate is a full int, unlike the byte-sized flowControl below it, so any rate fits without
	 * a cast.
	 */
	private int baudrate = 0;
	private byte flowControl = 0;
	private boolean checkImageMargin = false;
	private float leftRightRatio = 0;
	private float topBottomRatio = 0;
	/**
	 * These three sleep fields stay false and 0 unless set, whatever the firmware supports.
	 */
	private boolean enableDeepsleepInterrupt = false;
	private byte sleepMode = 0;
	/**
	 * sleepTimeout is stored as given; its unit is not fixed by this class.
	 */
	private int sleepTimeout = 0;
	private byte[] reservedData = null;

	public byte getEncryptionMode()
	{
		return encryptionMode;
	}

	public void setEncryptionMode(byte encryptionMode)
	{
		this.encryptionMode = encryptionMode;
	}

	public boolean isEnableDeduplication()
	{
		return enableDeduplication;
	}

	public void setEnableDeduplication(boolean enableDeduplication)
	{
		this.enableDeduplication = enableDeduplication;
	}

	public float getDeduplicationThreshold()
	{
		return deduplicationThreshold;
	}

	public void setDeduplicationThreshold(float deduplicationThreshold)
	{
		this.deduplicationThreshold = deduplicationThreshold;
	}

	public float getAuthenThreshold()
	{
		return authenThreshold;
	}

	public void setAuthenThreshold(float authenThreshold)
	{
		this.authenThreshold = authenThreshold;
	}

	public boolean isSupervisedEnrollment()
	{
		return supervisedEnrollment;
	}

	public void setSuperviseEnrollment(boolean supervisedEnrollment)
	{
		this.supervisedEnrollment = supervisedEnrollment;
	}

	public boolean isDataClosure()
	{
		return dataClosure;
	}

	public void setDataClosure(boolean dataClosure)
	{
		this.dataClosure = dataClosure;
	}

	public boolean isEnableStream()
	{
		return enableStream;
	}

	public void setEnableStream(boolean enableStream)
	{
		this.enableStream = enableStream;
	}

	public byte getStreamScale()
	{
		return streamScale;
	}

	public void setStreamScale(byte streamScale)
	{
		this.streamScale = streamScale;
	}

	public byte getStreamFormat()
	{
		return streamFormat;
	}

	public void setStreamFormat(byte streamFormat)
	{
		this.streamFormat = streamFormat;
	}

	public byte getCompressionQuality()
	{
		return compressionQuality;
	}

	public void setCompressionQuality(byte compressionQuality)
	{
		this.compressionQuality = compressionQuality;
	}

	public int getBaudrate()
	{
		return baudrate;
	}

	public void setBaudrate(int baudrate)
	{
		this.baudrate = baudrate;
	}

	public byte getFlowControl()
	{
		return flowControl;
	}

	public void setFlowControl(byte flowControl)
	{
		this.flowControl = flowControl;
	}

	public boolean isCheckImageMargin()
	{
		return checkImageMargin;
	}

	public void setCheckImageMargin(boolean checkImageMargin)
	{
		this.checkImageMargin = checkImageMargin;
	}

	public float getLeftRightRatio()
	{
		return leftRightRatio;
	}

	public void setLeftRightRatio(float leftRightRatio)
	{
		this.leftRightRatio = leftRightRatio;
	}

	public float getTopBottomRatio()
	{
		return topBottomRatio;
	}

	public void setTopBottomRatio(float topBottomRatio)
	{
		this.topBottomRatio = topBottomRatio;
	}

	public boolean isEnableDeepsleepInterrupt()
	{
		return enableDeepsleepInterrupt;
	}

	public void setEnableDeepsleepInterrupt(boolean enableDeepsleepInterrupt)
	{
		this.enableDeepsleepInterrupt = enableDeepsleepInterrupt;
	}

	public byte getSleepMode()
	{
		return sleepMode;
	}

	public void setSleepMode(byte sleepMode)
	{
		this.sleepMode = sleepMode;
	}

	public int getSleepTimeout()
	{
		return sleepTimeout;
	}

	public void setSleepTimeout(int sleepTimeout)
	{
		this.sleepTimeout = sleepTimeout;
	}

	/**
	 * Keeps a reference to the caller's array rather than a copy, so later changes to that array
	 * show through here.
	 */
	public void setReservedData(byte[] reservedData)
	{
		this.reservedData = reservedData;
	}
}
