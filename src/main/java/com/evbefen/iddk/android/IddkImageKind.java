package com.evbefen.iddk.android;

/**
 * Kind of a result image: 1, 2, 3 or 7, and for ISO images also 4103 to 4106.
 */
public class IddkImageKind extends IddkInteger
{
	/**
	 * Stored as given. Nothing checks it against the listed kinds.
	 */
	public IddkImageKind(int value)
	{
		super(value);
	}
}
