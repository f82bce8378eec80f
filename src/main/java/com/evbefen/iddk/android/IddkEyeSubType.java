package com.evbefen.iddk.android;

/**
 * Which eye: 0 for a monocular device; 0 to 3 for a binocular one.
 */
public class IddkEyeSubType extends IddkInteger
{
	/**
	 * Stored as given. Nothing checks the range against the device type.
	 */
	public IddkEyeSubType(int value)
	{
		super(value);
	}
}
