/*
 * Creates an IRecorder from a fully qualified class name through reflection, using its accessible
 * no-argument constructor.
 */
package com.pelbevia.dip.channel.record;

public class RecorderCreater {
	
	public static IRecorder createRecorder(String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
			Class<?> clazz = Class.forName(type);
			return (IRecorder) clazz.newInstance();
	}
}
