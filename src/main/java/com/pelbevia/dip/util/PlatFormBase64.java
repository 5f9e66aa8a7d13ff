package com.pelbevia.dip.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 on one line (no line breaks); text goes through UTF-8.
 */
public class PlatFormBase64 {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static String enCodetoBase64(String str) {
		return encode(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String deCodetoString(String str) {
		return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
	}
}
