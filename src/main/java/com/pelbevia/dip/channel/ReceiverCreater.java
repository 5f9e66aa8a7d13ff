/*
 * Builds an IReceiver from a fully qualified class name by loading the class reflectively and
 * calling its no-argument constructor.
 */
package com.pelbevia.dip.channel;

import com.pelbevia.dip.channel.api.IReceiver;

public class ReceiverCreater {
	
	public static IReceiver createReceiver(String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		Class clazz= Class.forName(type);
		return (IReceiver) clazz.newInstance();
	}
}
