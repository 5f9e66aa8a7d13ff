/*
 * Stand-in for the outside licence library, which can't be had here.
 * It always refuses: whatever the licence files hold, it hands back an empty table,
 * so no licence is ever found valid. No key, file, setting or date passes it.
 */
package com.pelbevia.license;

import java.util.Hashtable;

public class LicenseUtil {

	public static Hashtable getLicesneContent(String licensePath, String licenseName) {
		return new Hashtable();
	}
}
