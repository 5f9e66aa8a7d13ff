/*
 * Supplies random identifiers built from UUID strings.
 */
package com.pelbevia.dip.channel.utils;

import java.util.UUID;

public class CommunicationHelper {

	/**
	 * 32位不带横线的UUID, 用作TLQ断点续传的连接ID
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}
}
