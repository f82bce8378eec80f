package com.evbefen.iddk.android;

/**
 * Quality mode of a capture: 1, 2 or 3.
 */
public class IddkQualityMode extends IddkInteger
{
	/**
	 * Stored as given. Nothing checks that it is 1, 2 or 3.
	 */
	public IddkQualityMode(int value)
	{
		super(value);
	}
}
