/*
 * Builds an ISender from a fully qualified class name by loading the class reflectively and
 * calling its no-argument constructor.
 */
package com.pelbevia.dip.channel;

import com.pelbevia.dip.channel.api.ISender;

public class SenderCreater {
	
	public static ISender createSender(String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		Class clazz= Class.forName(type);
		return (ISender) clazz.newInstance();
	}
}
