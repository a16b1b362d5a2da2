package com.calmeto.utils.jdbc.dal.routing.config.utils;

import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingType;
import com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl.Between;
import com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl.Equals;
import com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl.In;
import com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl.MOD;
import com.calmeto.utils.jdbc.dal.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class String2RoutingTypeConvert implements SingleValueConverter {
	private final static Log LOG = LogFactory.getLog(String2RoutingTypeConvert.class);

	private static List<Class<?>> supportRoutingTypes = new ArrayList<Class<?>>();

	static {
		initSupportRoutingTypes();
	}

	/**
	 * Built-in types are added first, then the classes listed in the routing-type properties. A
	 * class that fails to load is logged and skipped, and the built-ins stay available.
	 */
	private static void initSupportRoutingTypes() {
		supportRoutingTypes
				.addAll(Arrays.asList(Between.class, In.class, Equals.class, MOD.class));
		try {
			Map<String, String> map = ResourceUtils.getPropertyMap("routing-type");
			for (Map.Entry<String, String> entry : map.entrySet()) {
				try {
					Class<?> supportRoutingType = Class.forName(entry.getValue().trim());
					supportRoutingTypes.add(supportRoutingType);
				} catch (Exception e) {
					LOG.error("fail to load routing-type:" + entry.getValue(), e);
				}
			}
		} catch (Exception e) {
			LOG.error("fail to load routing-type", e);
		}
	}

	@Override
	public boolean canConvert(Class clazz) {
		if (RoutingType.class.isAssignableFrom(clazz)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString(Object obj) {
		return obj.toString();
	}

	@Override
	public Object fromString(String str) {
		// For "MOD:4", the class is picked by case-insensitive simple name and gets params ["4"];
		// text after a second ':' is ignored. Since the loop doesn't stop at the first match, a
		// listed class with a built-in's simple name replaces it. Failed instantiation is logged and
		// counts as an unknown name, which yields null for validation to refuse.
		String[] clsAndParam = str.split(":");
		String clsPart = clsAndParam[0].trim();
		RoutingType routingType = null;
		for (Class<?> cls : supportRoutingTypes) {
			if (cls.getSimpleName().equalsIgnoreCase(clsPart)) {
				try {
					routingType = (RoutingType) cls.newInstance();
				} catch (Exception e) {
					LOG.error("fail to create routing type:" + clsPart, e);
				}
			}
		}
		if (clsAndParam.length > 1 && routingType != null) {
			routingType.setParams(clsAndParam[1].split(","));
		}
		return routingType;
	}

}
