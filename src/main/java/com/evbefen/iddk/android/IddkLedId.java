package com.evbefen.iddk.android;

/**
 * LED of the camera: 3, 4, 6 or 10.
 */
public class IddkLedId extends IddkInteger
{
	public IddkLedId(int value)
	{
		super(value);
	}

	/**
	 * Same value as getValue().
	 */
	public int intValue()
	{
		return getValue();
	}
}
