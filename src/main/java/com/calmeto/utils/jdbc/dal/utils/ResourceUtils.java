/*
 * Reads a classpath properties file into a string map, preferring the thread's context class
 * loader.
 */
package com.calmeto.utils.jdbc.dal.utils;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ResourceUtils {

	/**
	 * The classpath file name + ".properties" as a map; empty when there is no such file.
	 */
	public static Map<String, String> getPropertyMap(String name) {
		Map<String, String> map = new HashMap<String, String>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Falls back to the loader of this class when the thread has no context class loader.
		InputStream in = (loader == null ? ResourceUtils.class.getClassLoader() : loader)
				.getResourceAsStream(name + ".properties");
		if (in == null) {
			return map;
		}
		Properties properties = new Properties();
		try {
			// The inner finally closes the stream even when loading fails; an IOException from
			// either load or close becomes a DALRunTimeException naming the file.
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DALRunTimeException("read " + name + ".properties failed", e);
		}
		// Copies only entries whose key and value are both strings.
		for (String key : properties.stringPropertyNames()) {
			map.put(key, properties.getProperty(key));
		}
		return map;
	}
}
