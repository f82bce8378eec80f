package com.evbefen.iddk.android;

/**
 * Handle of an open iris camera: the file descriptor of its USB connection.
 */
public class HIRICAMM
{
	/**
	 * Stays 0 until setHandle is called.
	 */
	private int handle = 0;

	public int getHandle()
	{
		return handle;
	}

	public void setHandle(int handle)
	{
		this.handle = handle;
	}
}
