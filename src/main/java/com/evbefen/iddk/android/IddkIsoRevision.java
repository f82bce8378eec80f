package com.evbefen.iddk.android;

/**
 * Revision of the ISO image format: 1 or 2.
 */
public class IddkIsoRevision extends IddkInteger
{
	/**
	 * Stored as given. Nothing checks that it is 1 or 2.
	 */
	public IddkIsoRevision(int value)
	{
		super(value);
	}
}
