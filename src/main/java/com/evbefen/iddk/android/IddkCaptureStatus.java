package com.evbefen.iddk.android;

/**
 * Capture status reported by the device; 3 and 5 end a capture, 5 being a stop by the user.
 */
public class IddkCaptureStatus extends IddkInteger
{
	/**
	 * Starts at 0, which is neither of the ending statuses 3 and 5.
	 */
	public IddkCaptureStatus()
	{
	}

	public IddkCaptureStatus(int value)
	{
		super(value);
	}
}
