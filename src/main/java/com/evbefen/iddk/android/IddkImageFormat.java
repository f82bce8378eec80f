package com.evbefen.iddk.android;

/**
 * Format of an image: 2 is raw pixels, width by height bytes; 10, 130 and 138 are other encodings.
 */
public class IddkImageFormat extends IddkInteger
{
	/**
	 * Stored as given. Values other than those listed are not refused here.
	 */
	public IddkImageFormat(int value)
	{
		super(value);
	}
}
