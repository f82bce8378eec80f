package com.evbefen.iddk.android;

/**
 * Sleep mode of the device: 1, 2 or 4; 4 closes the device after it sleeps.
 */
public class IddkSleepCode extends IddkInteger
{
	public IddkSleepCode(int value)
	{
		// Stored as given. Nothing checks that it is 1, 2 or 4.
		super(value);
	}
}
