package com.evbefen.iddk.android;

/**
 * Capture mode sent to the device: 1 or 2.
 */
public class IddkCaptureMode extends IddkInteger
{
	/**
	 * Stored as given. Nothing here checks that it is 1 or 2.
	 */
	public IddkCaptureMode(int value)
	{
		super(value);
	}
}
