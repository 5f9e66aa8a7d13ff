/*
 * Marker type returned by monitor() on receivers and senders; it declares no methods.
 */
package com.pelbevia.dip.channel.api;

public interface IMonitor {
	
}
