/*
 * Mutable float holder that a call fills in; it starts at 0.
 */
package com.evbefen.iddk.android;

/**
 * Float output parameter.
 */
public class IddkFloat
{
	private float value = 0;

	public float getValue()
	{
		return value;
	}

	public void setValue(float value)
	{
		this.value = value;
	}
}
