package com.calmeto.utils.jdbc.dal.config;

import com.calmeto.utils.jdbc.dal.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of every app: the classpath file runtimecfg/dal-config.properties, read once. No
 * file means no settings.
 */
public class ConfigurationUtils {

	private static final Map<String, String> CONFIG = ResourceUtils.getPropertyMap("runtimecfg/dal-config");

	/**
	 * The property "appId.key", converted to the type of the default (Long, Integer, Boolean or
	 * String); the default when it is not set or does not convert.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getWithDefaultVal(String appId, String key, T defaultVal) {
		String text = CONFIG.get(appId + "." + key);
		if (text == null) {
			return defaultVal;
		}
		text = text.trim();
		try {
			if (defaultVal instanceof Long) {
				return (T) Long.valueOf(text);
			} else if (defaultVal instanceof Integer) {
				return (T) Integer.valueOf(text);
			} else if (defaultVal instanceof Boolean) {
				return (T) Boolean.valueOf(text);
			} else if (defaultVal instanceof String) {
				return (T) text;
			}
		} catch (NumberFormatException e) {
			return defaultVal;
		}
		return defaultVal;
	}

	/**
	 * Every property "key.name" as a map of name to value; the value is null when there is none.
	 */
	public static ConfigParam getAppConfigParam(String key) {
		String prefix = key + ".";
		Map<String, String> values = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : CONFIG.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				values.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return new ConfigParam(values.isEmpty() ? null : values);
	}
}
