/*
 * Holds a mutable count and a duration in public fields.
 */
package com.bravetor.dial;

public class StateHolder
{
	public int		count = 0;
	public long	duration = 0;
}
