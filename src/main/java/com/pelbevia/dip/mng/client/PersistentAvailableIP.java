/*
 * Keeps a shared map from a caller-chosen key to the address last used for it, and mirrors it as
 * JSON to bin/useIp.ip under the working directory. initUseIp loads the file into the map.
 * addUseIP and removeIP change the map and rewrite the whole file only when the map actually
 * changes, and persistentIP does the writing.
 */
package com.pelbevia.dip.mng.client;

import com.pelbevia.dip.util.JsonHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentAvailableIP {
	private static final Logger logger = LoggerFactory.getLogger(PersistentAvailableIP.class);
	private static final String USEIP = System.getProperty("user.dir") + File.separator + "bin" + File.separator + "useIp.ip";

	/**
	 * Static, so every instance and the static persistentIP share one map; initUseIp replaces it
	 * with the parsed one.
	 */
	private static Map<String, String> canUseIp = new ConcurrentHashMap<String, String>();

	private static PersistentAvailableIP instance;

	public static PersistentAvailableIP getInstance() {
		if (instance == null)
			instance = new PersistentAvailableIP();
		return instance;
	}

	public String getCanUseIpAndNum(String key) {
		return canUseIp.get(key);
	}

	public void addUseIP(String key, String value) {
		String oldVal = canUseIp.get(key);
		// Storing an equal value again is a no-op, which avoids a file write on each repeated
		// connect to the same address.
		if (oldVal == null || !oldVal.equals(value)) {
			canUseIp.put(key, value);
			persistentIP();
		}
	}

	public void removeIP(String key) {
		if (canUseIp.containsKey(key)) {
			canUseIp.remove(key);
			persistentIP();
		}
	}

	// persisted useIP to File
	public static synchronized void persistentIP() {
		// An empty map is written too, so removed entries do not come back on restart.
		if (canUseIp == null)
			return;

		// The bin folder is created if needed so the FileWriter below can open the file.
		String f = System.getProperty("user.dir") + File.separator + "bin";
		File folder = new File(f);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		FileWriter fw = null;
		BufferedWriter bw = null;

		// Write errors are only logged, so the map and the file can differ after a failure.
		try {
			File ipf = new File(USEIP);
			String str = JsonHelper.toJson(canUseIp);
			fw = new FileWriter(ipf);
			bw = new BufferedWriter(fw);
			bw.write(str);
			bw.flush();
		} catch (Exception e) {
			logger.error("write canUseIp file error :", e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					logger.error("write canUseIp file error :", e);
				}
			}
			if (fw != null) {
				try {
					fw.close();
					fw = null;
				} catch (IOException e) {
					logger.error("write canUseIp file error :", e);
				}
			}
		}
	}

	public void initUseIp() throws Exception {
		BufferedReader br = null;
		File file = null;
		try {
			file = new File(USEIP);
			if (!file.exists()) {
				logger.debug("file[" + USEIP + "] not exits...");
				return;
			}
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Only the first line is read and parsed; a missing file or a blank first line leaves
			// the current map as it is.
			String line = br.readLine();
			if (StringUtils.isNotBlank(line))
				canUseIp = JsonHelper.fromJson(line, ConcurrentHashMap.class);
		} catch (Exception e) {
			throw new Exception("初始化IP失败！失败原因：", e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				logger.error("error:", e);
			}
			file = null;
		}
	}
}
