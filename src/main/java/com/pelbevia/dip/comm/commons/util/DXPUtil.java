/*
 * Turns an address string into a queue name by replacing every dot with an underscore, passing
 * null through as null.
 */
package com.pelbevia.dip.comm.commons.util;

public class DXPUtil {

	public static String getQueueNameFromIP(String ipaddress) {
		if (ipaddress == null)
			return null;
		// The dot is escaped because replaceAll takes a regex, where a bare dot would match every
		// character; "a.b.c" gives "a_b_c".
		return ipaddress.replaceAll("\\.", "_");
	}
}
