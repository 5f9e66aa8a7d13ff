package com.pelbevia.config.util;

public abstract class StringHelper {

	/**
	 * 根据给定的分隔符和重复次数对字符串进行多次合并
	 * 
	 * @param number
	 *            合并次数
	 * 
	 * @param separator
	 *            原字符串
	 * @param pattern
	 *            分隔符
	 * 
	 * @return 合并后的字符串
	 */
	public static String mergeSeparator(int number, String separator, String pattern) {
		if (number > 0) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < number; i++)
				buffer.append(separator).append(pattern);

			return buffer.substring(0, buffer.length() - 1).toString();
		} else
			return null;
	}

}
