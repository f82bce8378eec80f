package com.evbefen.iddk.android;

/**
 * Capture operation mode: 1, or 2 on firmware newer than 0x2001B.
 */
public class IddkCaptureOperationMode extends IddkInteger
{
	/**
	 * Stored as given. Nothing here checks the firmware version.
	 */
	public IddkCaptureOperationMode(int value)
	{
		super(value);
	}
}
