package com.evbefen.iddk.android;

/**
 * Recovery mode of the device; only 4 is supported.
 */
public class IddkRecoveryCode extends IddkInteger
{
	/**
	 * Stored as given. Nothing refuses codes other than 4 here.
	 */
	public IddkRecoveryCode(int value)
	{
		super(value);
	}
}
