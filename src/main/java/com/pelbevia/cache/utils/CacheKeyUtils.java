/*
 * Hands out strictly increasing long keys that start from the current clock time.
 */
package com.pelbevia.cache.utils;

public class CacheKeyUtils {
	private static long currentKey=-1;
	/**
	 * 获取一个唯一的 时间戳标记作为消息的key
	 * @return
	 */
	public synchronized static long getUniqueKey() {
		long newKey = System.currentTimeMillis();
		if(currentKey == -1) {
			currentKey =newKey;
		} else {
			if(newKey>currentKey) {
				currentKey = newKey;
			} else {
				// If the clock has not moved past the last key, the key goes up by one, so two
				// calls in the same millisecond 1000 give 1000 and then 1001.
				currentKey++;
			}
		}
		return currentKey;
	}
}
