package com.evbefen.iddk.android;

/**
 * Role of a user on the device, sent as one byte.
 */
public class IddkSystemRole extends IddkInteger
{
	public IddkSystemRole(int value)
	{
		// byteValue() keeps only the low 8 bits, so a role above 255 wraps.
		super(value);
	}
}
