/*
 * Declares one method that returns a Monitee describing a monitored object.
 */
package com.pelbevia.dip.mng.moni;

public interface IMonitor
{
	public Monitee monitor();
}
