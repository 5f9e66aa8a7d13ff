/*
 * Base for receivers that supplies no monitor (returns null) and ignores manage calls.
 */
package com.pelbevia.dip.channel.spi;

import com.pelbevia.dip.channel.api.IMonitor;
import com.pelbevia.dip.channel.api.IReceiver;
import com.pelbevia.dip.channel.api.IState;

public abstract class AbstractReceiver implements IReceiver{

	@Override
	public IMonitor monitor(){
		return null;
	}
	
	@Override
	public void manage(IState state) {
	}
}
