package com.evbefen.iddk.android;

/**
 * Result code of an SDK call: 0 is success, any other value names the failure.
 */
public class IddkResult
{
	/**
	 * Starts at 0, so a result no call has filled reads as success.
	 */
	private int value = 0;

	public IddkResult()
	{
	}

	public IddkResult(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Gives only the numeric code, not a description.
		return "IddkResult(" + value + ")";
	}
}
