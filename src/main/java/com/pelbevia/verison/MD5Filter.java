package com.pelbevia.verison;

import com.pelbevia.dip.util.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a version package, to compare with the md5 the center reports for it.
 */
public class MD5Filter {

	/**
	 * MD5 of the file's content, as 32 lower-case hex characters.
	 */
	public static String getMd5ByFile(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return Md5Utils.toHex(md.digest());
	}
}
