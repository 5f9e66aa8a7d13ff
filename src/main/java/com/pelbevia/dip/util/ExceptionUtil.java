/*
 * Flattens a Throwable's description and stack frames into text, either as a list with one entry
 * per line or as one string, optionally led by a caller's message; the one-argument forms pass a
 * null message.
 */
package com.pelbevia.dip.util;

import java.util.ArrayList;
import java.util.List;

public class ExceptionUtil {

	public static List<String> getStackTrace(final Throwable e) {
		return getStackTrace(e, null);
	}

	/**
	 * Entries are, in order: preMessage when non-empty, e.toString(), then one entry per frame,
	 * top of stack first; e must not be null.
	 */
	public static List<String> getStackTrace(final Throwable e, final String preMessage) {
		List<String> stackTrace = new ArrayList<String>();

		if (preMessage != null && preMessage.length() > 0) {
			stackTrace.add(preMessage);
		}
		stackTrace.add(e.toString());

		StackTraceElement[] elements = e.getStackTrace();
		for (StackTraceElement entry : elements) {
			stackTrace.add(entry.toString());
		}
		return stackTrace;
	}

	public static String getStackTraceStr(final Throwable e) {
		return getStackTraceStr(e, null);
	}

	/**
	 * preMessage is prepended with no separator, so it should carry its own; each frame follows on
	 * a new CRLF line indented by a tab.
	 */
	public static String getStackTraceStr(final Throwable e, final String preMessage) {
		StringBuffer sb = new StringBuffer();

		if (preMessage != null && preMessage.length() > 0) {
			sb.append(preMessage);
		}
		sb.append(e.toString());

		StackTraceElement[] messages = e.getStackTrace();
		for (StackTraceElement entry : messages) {
			sb.append("\r\n\t" + entry.toString());
		}
		return sb.toString();
	}
}
