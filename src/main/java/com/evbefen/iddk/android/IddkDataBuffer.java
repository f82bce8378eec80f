package com.evbefen.iddk.android;

/**
 * Byte array passed to or returned from the device, such as a template or a certificate.
 */
public class IddkDataBuffer
{
	private byte[] data = null;

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		// Keeps the reference, not a copy, so later changes to the array show through.
		this.data = data;
	}
}
