/*
 * Static helpers: a recursive check that a path holds files, a lookup of the local node and its
 * organisation into a string map, array joining, and reflective getter-based printing of an
 * object's declared fields. IsExists relies on getSeparator to build child paths.
 */
package com.pelbevia.dip.cascade.utils;

import com.pelbevia.dip.cascade.dao.DxpCascadeDAO;
import com.pelbevia.dip.cascade.dao.DxpCascadeDAOImpl;
import com.pelbevia.dip.mng.server.MngAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolUtil {

	/**
	 * Shared by every IsExists call, recursive or not, so a directory's result is whatever its
	 * last visited child left here.
	 */
	private static boolean isExists = false;
	private static Logger logger = LoggerFactory.getLogger(ToolUtil.class);

	// 判断指定目录是否存在文件
	public static boolean IsExists(String path) {
		File file = new File(path);
		// 判断文件是否存在
		if (!file.exists()) {
			isExists = false;
			return isExists;
		} else {
			if (file.isDirectory()) { // 判断是否为文件夹
				String[] fileNameList = file.list();
				if (fileNameList.length <= 0) {
					isExists = false;
					return false;
				}
				// Every child must hold files. The loop stops at the first child whose check
				// fails, leaving false, and if every child passes, the last one has already set
				// true. A missing path or an empty directory gives false.
				for (String fileName : fileNameList) {
					// 拼接子路径，递归调用
					String newPath = "";
					if (path.endsWith("\\") || path.endsWith("/")) {
						newPath = path + fileName;
					} else {
						// Example: C:\data with child a.txt gives C:\data\a.txt, while data gives
						// data/a.txt because getSeparator returns an empty string and / is used
						// instead.
						newPath = path + (getSeparator(path).isEmpty() ? "/" : getSeparator(path)) + fileName;
					}
					// 子路径下没有文件时，记录并停止遍历
					if (IsExists(newPath) == false) {
						logger.error("此路径[{}]下目录为空或文件不存在", newPath);
						break;
					}
				}
			} else if (file.isFile()) { // 判断是否为文件
				isExists = true;
				return isExists;
			}

		}
		return isExists;
	}

	public static Map<String, String> getMngInfo() {
		DxpCascadeDAO dxpCascadeDAO = new DxpCascadeDAOImpl();

		Map<String, String> map = new HashMap<String, String>();

		// Null configuration values are replaced by empty strings; org_id and org_name are added
		// only when the DAO finds an organisation for the node.
		String node_code = MngAgent.getSysConfiger().getLocalNodeCode();
		map.put("node_code", (node_code == null) ? "" : node_code);
		map.put("node_name", (node_code == null) ? "" : node_code);
		
		String server_id = MngAgent.getSysConfiger().getLocalServerId();
		map.put("server_id", (server_id == null) ? "" : server_id);

		Map<String, String> org = dxpCascadeDAO.findOrgByNodeId(MngAgent
				.getSysConfiger().getLocalNodeCode());
		if (org != null) {
			map.put("org_id", (org.get("id") == null) ? "" : org.get("id"));
			map.put("org_name", (org.get("org_name") == null) ? "" : org
					.get("org_name"));
		}

		return map;
	}

	/**
	 * description: 把数组转化为字符串
	 */
	public static String arrayToString(String[] strs) {
		String ids = null;
		StringBuffer strb = new StringBuffer();
		for (String str : strs) {
			strb.append(str + ",");
		}

		// Every element gets a trailing comma, so the last comma is cut off: {a, b} builds a,b,
		// and becomes a,b. An empty array has no comma and gives an empty string.
		int end = strb.toString().lastIndexOf(",");
		ids = end < 0 ? "" : strb.substring(0, end);
		return ids;
	}

	/**
	 * description: 根据Object对象，获取对应的属性和值
	 */
	public static void getFieldNamesAndVal(Object obj) {
		Class<?> clazz = obj.getClass();
		// Only fields declared on the object's own class are printed, and a field without a
		// matching public getter prints null.
		for (Field field : clazz.getDeclaredFields()) {
			System.out.println(field.getName() + ":"
					+ getVal(obj, field.getName()));
		}
	}

	/**
	 * description: 根据Object对象和属性名，获取该属性对应的值
	 */
	private static <E> Object getVal(E obj, String paramName) {
		Class<?> clazz = obj.getClass();
		try {
			// Builds get plus the capitalised field name, so pubId maps to getPubId. An empty name
			// throws from substring, and none of the catches below handles that exception.
			String first = paramName.substring(0, 1).toUpperCase();
			String endPart = paramName.substring(1);
			String methodName = "get" + first + endPart;
			Method method = clazz.getMethod(methodName);
			try {
				return method.invoke(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * description: 获取obj的类简名
	 */
	private String getClaSimpleName(Object obj) {
		return obj.getClass().getSimpleName();
	}

	// 路径只含反斜杠时返回反斜杠，否则返回空串
	public static String getSeparator(String path) {
		String sep = "";
		if (path.contains("/")) {
			return sep;
		}
		
		if(path.contains("\\")){
			sep = "\\";
			return sep;
		}
		
		return sep;

	}
	
}
