/*
 * Holds what is reported about a template: versions and iris counts, all set one by one. Of these
 * fields, only the template version and the total count can be read back.
 */
package com.evbefen.iddk.android;

/**
 * Versions of a template and how many irises of each side it holds.
 */
public class IddkTemplateInfo
{
	private int templateVersion = 0;
	private int creatorVersion = 0;
	/**
	 * The counts are signed bytes, so a count above 127 reads back negative. totalIrisCount is
	 * stored as given, not summed from the three side counts.
	 */
	private byte leftIrisCount = 0;
	private byte rightIrisCount = 0;
	private byte unknownIrisCount = 0;
	private byte totalIrisCount = 0;

	public void setTemplateVersion(int templateVersion)
	{
		this.templateVersion = templateVersion;
	}

	public void setCreatorVersion(int creatorVersion)
	{
		this.creatorVersion = creatorVersion;
	}

	public void setLeftIrisCount(byte leftIrisCount)
	{
		this.leftIrisCount = leftIrisCount;
	}

	public void setRightIrisCount(byte rightIrisCount)
	{
		this.rightIrisCount = rightIrisCount;
	}

	public void setUnknownIrisCount(byte unknownIrisCount)
	{
		this.unknownIrisCount = unknownIrisCount;
	}

	public void setTotalIrisCount(byte totalIrisCount)
	{
		this.totalIrisCount = totalIrisCount;
	}

	public int getTemplateVersion()
	{
		return templateVersion;
	}

	public byte getTotalIrisCount()
	{
		return totalIrisCount;
	}
}
