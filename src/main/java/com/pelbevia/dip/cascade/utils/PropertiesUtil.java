package com.pelbevia.dip.cascade.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one key from a properties file on disk (path relative to the working directory).
 */
public class PropertiesUtil {

	private static final Logger logger = LoggerFactory.getLogger(PropertiesUtil.class);

	/**
	 * The file is read on every call; a missing file or key gives null.
	 */
	public static String getVal(String file, String key) {
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			prop.load(in);
		} catch (IOException e) {
			logger.error("read properties file [{}] error:", file, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("close error![{}]", e.toString());
				}
			}
		}
		return prop.getProperty(key);
	}
}
