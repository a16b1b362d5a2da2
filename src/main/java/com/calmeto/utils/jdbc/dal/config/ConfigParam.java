package com.calmeto.utils.jdbc.dal.config;

/**
 * A value read from the settings; null when nothing is set.
 */
public class ConfigParam {

	private final Object value;

	public ConfigParam(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
