/*
 * Holds the settings the SDK is opened with, through plain getters and setters. The exception is
 * commStd, which stays the same IddkInteger object for the whole life of the config.
 */
package com.evbefen.iddk.android;

/**
 * SDK settings: communication standard (1 is USB; 2 is refused), logging, UART baud rate and
 * flow control, and whether opening a device resets its capture and login state.
 */
public class IddkConfig
{
	private IddkInteger commStd;
	private boolean enableLog;
	private int uartBaudrate;
	private boolean uartFlowControl;
	private boolean resetOnOpenDevice;

	public IddkConfig(int commStd, boolean enableLog, int uartBaudrate, boolean uartFlowControl, boolean resetOnOpenDevice)
	{
		// Wrapped once here; setCommStd only ever writes into this object.
		this.commStd = new IddkInteger(commStd);
		this.enableLog = enableLog;
		this.uartBaudrate = uartBaudrate;
		this.uartFlowControl = uartFlowControl;
		this.resetOnOpenDevice = resetOnOpenDevice;
	}

	public IddkInteger getCommStd()
	{
		return commStd;
	}

	public void setCommStd(IddkInteger commStd)
	{
		// Copies the value into the existing holder instead of storing the argument. An
		// IddkInteger returned earlier by getCommStd therefore sees the change, and the caller's
		// object is never shared with this config.
		this.commStd.setValue(commStd.getValue());
	}

	public boolean isEnableLog()
	{
		return enableLog;
	}

	public void setEnableLog(boolean enableLog)
	{
		this.enableLog = enableLog;
	}

	public int getUartBaudrate()
	{
		return uartBaudrate;
	}

	public void setUartBaudrate(int uartBaudrate)
	{
		this.uartBaudrate = uartBaudrate;
	}

	public boolean isUartFlowControl()
	{
		return uartFlowControl;
	}

	public void setUartFlowControl(boolean uartFlowControl)
	{
		this.uartFlowControl = uartFlowControl;
	}

	public boolean isResetOnOpenDevice()
	{
		return resetOnOpenDevice;
	}

	public void setResetOnOpenDevice(boolean resetOnOpenDevice)
	{
		this.resetOnOpenDevice = resetOnOpenDevice;
	}
}
