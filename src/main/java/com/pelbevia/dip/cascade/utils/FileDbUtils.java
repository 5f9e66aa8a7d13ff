/*
 * Keeps one MapDB file database holding a single value under the key lastReadTime in the map
 * pubDown. write overwrites that value and commits it, and read fetches it back.
 */
package com.pelbevia.dip.cascade.utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件数据库，存储，单例
 *
 */
public class FileDbUtils {
	private Logger logger = LoggerFactory.getLogger(FileDbUtils.class);

	private static final Object syncLock = new Object();
	private static FileDbUtils instance;

	private DB db;

	/**
	 * The filePath argument is used only on the first call; later calls return the existing
	 * instance whatever path they pass.
	 */
	public static FileDbUtils getInstance(String filePath) {
		synchronized (syncLock) {
			if (instance == null) {
				instance = new FileDbUtils(filePath);
			}
		}
		return instance;
	}

	private FileDbUtils(String filePath) {

		File tmpFile = null;
		try {
			tmpFile = new File(filePath);
			if (!tmpFile.exists()) {
				boolean create = tmpFile.createNewFile();
				if (!create) {
					logger.error(filePath+"文件创建失败！");
				}
			}
		} catch (IOException ex) {
			logger.error("创建或者读取文件失败", ex);
		}

		db = DBMaker.newFileDB(tmpFile).make();

	}

	public void write(String value) {
		ConcurrentMap<String, String> pubDown = db
				.getHashMap("pubDown");

		// 不管之前是否存在，都直接写入
		pubDown.put("lastReadTime", value);

		db.commit();

	}

	public String read() {
		ConcurrentMap<String, String> pubDown = db
				.getHashMap("pubDown");

		// Yields null when no value has yet been written to this database file.
		return pubDown.get("lastReadTime");
	}

}
