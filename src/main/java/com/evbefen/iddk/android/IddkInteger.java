package com.evbefen.iddk.android;

/**
 * Mutable int holder, used for output parameters and as the base of the SDK's int-valued codes.
 */
public class IddkInteger
{
	private int value = 0;

	public IddkInteger()
	{
	}

	public IddkInteger(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	/**
	 * The value as the single byte sent to the device.
	 */
	public byte byteValue()
	{
		// Keeps only the low 8 bits. 256 becomes 0, and 200 becomes -56.
		return (byte)value;
	}
}
