/*
 * Builds file-system paths for export and import under the process working directory (user.dir),
 * and creates directories and empty files on request. Export paths take the form
 * user.dir/exp/<yyyyMMddHHmmss>/cutin, area or node. Two exports in the same second therefore
 * share one directory.
 */
package com.pelbevia.config.util;

import com.pelbevia.dip.mng.server.MngAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportUtil {

	public static String getBasePath() {
		// Returns only the relative "/exp" part without the working directory, unlike the other
		// getters.
		return File.separator + "exp";
	}

	public static String getDestNodeImpPath() {
		String path = System.getProperty("user.dir") + File.separator + "impFileStore";
		return path;
	}

	private static String formatDate(Date date) {
		// A new SimpleDateFormat is built on each call, because that class is not thread-safe.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf1.format(date);
	}

	public static String getImpFileStore() {
		String path = System.getProperty("user.dir") + File.separator
				+ MngAgent.getSysConfiger().getImpFileStore();
		return path;
	}

	public static String getAllPath(Date date) {
		String allPath = System.getProperty("user.dir") + File.separator + "exp" + File.separator
				+ formatDate(date) + File.separator + "cutin";
		return allPath;
	}

	// 根据导出内容创建导出文件路径
	public static String getAreaPath(Date date) {
		String areaPath = System.getProperty("user.dir") + File.separator + "exp" + File.separator
				+ formatDate(date) + File.separator + "area";
		return areaPath;
	}

	// 根据导出内容创建导出文件路径
	public static String getNodePath(Date date) {
		String nodePath = System.getProperty("user.dir") + File.separator + "exp" + File.separator
				+ formatDate(date) + File.separator + "node";
		return nodePath;
	}

	// 创建目录
	public static void createDir(String destDirName) {
		File dir = new File(destDirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	// 创建目录下文件
	public static void createFileAndDir(String fileName) {
		try {
			File file = new File(fileName);
			// A bare file name has a null parent. Passing it to createDir then throws a
			// NullPointerException, which is not caught here.
			String dir = file.getParent();
			createDir(dir);
			if (!file.exists()) {
				// An existing file is left as it is. An IOException is printed and not thrown on.
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
