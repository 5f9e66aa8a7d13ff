/*
 * Declares how alert senders work: set up once from a configuration string, then send an alert for
 * each monitored object state.
 */
package com.pelbevia.dip.mng.moni.alert;

import com.pelbevia.dip.beans.MoniObjectConf;
import com.pelbevia.dip.beans.MoniObjectState;

/**
 * <p>
 * Alerter Interface.
 * </p>
 *
 */
public interface IAlerter
{
	public void initialize(String alerterConf) throws AlertException;
	
	public void alert(MoniObjectConf moniConf, MoniObjectState moniObjectState) throws AlertException;
}
