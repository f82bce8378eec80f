/*
 * Carries one camera image: its kind, format, width, height and bytes. Kind and format start as
 * code 0, width and height as 0, and data as null.
 */
package com.evbefen.iddk.android;

/**
 * Image from the camera: its kind, format, size and data.
 */
public class IddkImage
{
	private IddkImageKind imageKind = new IddkImageKind(0);
	private IddkImageFormat imageFormat = new IddkImageFormat(0);
	private int imageWidth = 0;
	private int imageHeight = 0;
	private byte[] imageData = null;

	public IddkImageKind getImageKind()
	{
		return imageKind;
	}

	public void setImageKind(int imageKind)
	{
		// The int overload wraps the value in a new object, so an IddkImageKind got earlier from
		// getImageKind keeps the old value. The object overload stores the caller's own instance.
		this.imageKind = new IddkImageKind(imageKind);
	}

	public void setImageKind(IddkImageKind imageKind)
	{
		this.imageKind = imageKind;
	}

	public IddkImageFormat getImageFormat()
	{
		return imageFormat;
	}

	public void setImageFormat(int imageFormat)
	{
		// Like setImageKind, each int call creates a new IddkImageFormat.
		this.imageFormat = new IddkImageFormat(imageFormat);
	}

	public void setImageFormat(IddkImageFormat imageFormat)
	{
		this.imageFormat = imageFormat;
	}

	public int getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth(int imageWidth)
	{
		this.imageWidth = imageWidth;
	}

	public int getImageHeight()
	{
		return imageHeight;
	}

	public void setImageHeight(int imageHeight)
	{
		this.imageHeight = imageHeight;
	}

	public byte[] getImageData()
	{
		return imageData;
	}

	/**
	 * Stores the array reference, not a copy.
	 */
	public void setImageData(byte[] imageData)
	{
		this.imageData = imageData;
	}
}
