package com.pelbevia.dip.util;

import java.lang.reflect.Type;

import com.google.gson.Gson;

/**
 * JSON through one default Gson, so that its output reads back with a plain new Gson().
 */
public class JsonHelper {

	private static final Gson gson = new Gson();

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	public static <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}
}
