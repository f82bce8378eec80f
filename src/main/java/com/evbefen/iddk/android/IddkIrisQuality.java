package com.evbefen.iddk.android;

/**
 * Quality of a captured iris: total score and usable area.
 */
public class IddkIrisQuality
{
	/**
	 * Signed bytes, so a value above 127 reads back negative unless masked with 0xFF.
	 */
	private byte totalScore = 0;
	private byte usableArea = 0;

	public void setTotalScore(byte totalScore)
	{
		this.totalScore = totalScore;
	}

	public void setUsableArea(byte usableArea)
	{
		this.usableArea = usableArea;
	}

	public byte getTotalScore()
	{
		return totalScore;
	}
}
