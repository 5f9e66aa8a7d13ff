package com.pelbevia.dip.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) for the stored passwords (conf/sysdbpool.properties, datasource.db_pwd
 * and the passwords that come in control requests). The cipher text is Base64.
 * Encrypt a value for those places with: java -cp target/classes com.pelbevia.dip.util.PlatFormAES secret
 */
public class PlatFormAES {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	private static final byte[] KEY = "pelbevia-dxp-key".getBytes(StandardCharsets.UTF_8);

	public static String getDecryptResultStr(String content) {
		if (content == null) {
			return null;
		}
		try {
			byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(content));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("can not decrypt the value", e);
		}
	}

	public static String getEncryptResultStr(String content) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		return cipher;
	}

	public static void main(String[] args) {
		System.out.println(getEncryptResultStr(args[0]));
	}
}
