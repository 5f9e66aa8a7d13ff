/*
 * Default queue capacity and a ceiling of 512 on queue count.
 */
package com.pelbevia.dip.comm.commons.queue.util;

public class QueueConstants {

	
	final public static  int  DEFAULTQUEUESIZE=10000;
	final public static  int  MAXQUEUENUM=512;
}
