/*
 * Marker type passed to manage() on receivers and senders; it declares no methods.
 */
package com.pelbevia.dip.channel.api;

public interface IState {	
}
