/*
 * String helpers for blank tests, UUID-based ids and building a SQL equality or IN clause from a
 * list of ids.
 */
package com.pelbevia.dip.util;

import java.util.List;
import java.util.UUID;

public class StringUtil {
	public static boolean isEmptyStr(String str) {
		if (str == null || str.equals(" ") || str.equals("")) {
			return true;
		}
		if (str.length() == 0) {
			return true;
		}

		// Past the checks above, the string counts as empty only if every space-separated piece
		// trims to nothing, so text made only of tabs or newlines is empty too.
		String[] temp = str.split(" ");
		for (String t : temp) {
			if (!"".equals(t.trim())) {
				return false;
			}
		}
		return true;
	}
	
	public static synchronized String getRandomId(){
		// Yields 32 hex characters, with the dashes of the standard UUID form removed.
		return UUID.randomUUID().toString().replaceAll("-", "").trim();
	}
	
	public static synchronized String getRandomTableId(String table) {
		return table + "_" + getRandomId();
	}
	
	
	public static String queryIds(List<String> ids, String key) {
		String where = " ";
		// An empty list returns a single space. One id gives key = 'a', and two give key in
		// ('a','b') once the trailing comma is cut.
		if (ids.size() > 0) {
			if (ids.size() == 1) {
				where += key + " = '" + escape(ids.get(0)) + "'";
			} else {
				where += key + " in (";
				for (String s : ids) {
					where += "'" + escape(s) + "'" + ",";
				}
				where = where.substring(0, where.length() - 1) + ")";
			}
		}
		return where;
	}

	// 转义单引号，防止SQL注入
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
