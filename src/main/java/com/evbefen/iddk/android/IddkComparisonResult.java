package com.evbefen.iddk.android;

/**
 * One match of a 1:N comparison: the enrollee id and its distance.
 */
public class IddkComparisonResult
{
	private String enrolleeId;
	private float distance;

	/**
	 * Both values are fixed here. There are no setters.
	 */
	public IddkComparisonResult(String enrolleeId, float distance)
	{
		this.enrolleeId = enrolleeId;
		this.distance = distance;
	}

	public String getEnrolleeId()
	{
		return enrolleeId;
	}
}
