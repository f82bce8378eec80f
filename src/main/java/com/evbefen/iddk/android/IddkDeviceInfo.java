/*
 * Collects the identity of an open device: setters fill it in, and a few getters read parts of it
 * back. productId is a single IddkInteger created with the object and updated in place, while the
 * other fields are replaced on each set.
 */
package com.evbefen.iddk.android;

/**
 * Identity of an open device: USB product, serial number, device type and kernel version.
 */
public class IddkDeviceInfo
{
	private IddkInteger productId = new IddkInteger();
	private String productName = null;
	private int propertyFlag = 0;
	private String serialNumber = null;
	/**
	 * deviceTypeID is a short, so a caller holding an int must cast it to fit.
	 */
	private short deviceTypeID = 0;
	private int kernelVersion = 0;
	private int kernelRevision = 0;
	private int deviceFeatures = 0;

	public IddkInteger getProductId()
	{
		return productId;
	}

	public void setProductId(int productId)
	{
		// Writes into the existing holder, so an IddkInteger obtained earlier from getProductId
		// reports the new id as well.
		this.productId.setValue(productId);
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	public int getPropertyFlag()
	{
		return propertyFlag;
	}

	public void setPropertyFlag(int propertyFlag)
	{
		this.propertyFlag = propertyFlag;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public void setDeviceTypeID(short deviceTypeID)
	{
		this.deviceTypeID = deviceTypeID;
	}

	public void setKernelVersion(int kernelVersion)
	{
		this.kernelVersion = kernelVersion;
	}

	public void setKernelRevision(int kernelRevision)
	{
		this.kernelRevision = kernelRevision;
	}

	public void setDeviceFeatures(int deviceFeatures)
	{
		this.deviceFeatures = deviceFeatures;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public int getKernelVersion()
	{
		return kernelVersion;
	}
}
