package com.pelbevia.dip.comm.core.queue.util;

/**
 * Holds queue limits; a requested size of zero becomes DEFAULTQUEUESIZE.
 */
public class QueueConstants {
	/** 默认队列大小 */
	public static final int DEFAULTQUEUESIZE =10000;
	
	/** 最大队列数量 */
	public static final int MAXQUEUENUM=512;
}
