/*
 * XStream single-value converter that splits comma-separated text into a String[] and joins an
 * array back into text.
 */
package com.calmeto.utils.jdbc.dal.routing.config.utils;

import com.thoughtworks.xstream.converters.SingleValueConverter;

public class String2ArrayConvert implements SingleValueConverter {

	@Override
	public boolean canConvert(Class clazz) {
		return true;
	}

	@Override
	public String toString(Object obj) {
		Object[] arr = (Object[]) obj;
		StringBuilder sb = new StringBuilder();
		if (arr != null) {
			for (Object o : arr) {
				sb.append(o);
				sb.append(",");
			}
			if (sb.length() > 0) {
				// Drops the trailing comma; an empty array gives ''.
				sb.setLength(sb.length() - 1);
			}
		} else {
			return null;
		}
		return sb.toString();
	}

	@Override
	public Object fromString(String str) {
		if (str != null) {
			// No trimming is done: '10, 20' yields '10' and ' 20'.
			return str.split(",");
		}
		return null;
	}

}
