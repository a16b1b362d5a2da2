package com.calmeto.utils.jdbc.dal.utils;

import java.lang.reflect.Proxy;
import java.security.CodeSource;

public class DebugUtils {

	private static final CodeSource LIBRARY = DebugUtils.class.getProtectionDomain().getCodeSource();

	/**
	 * Text for a slow-call warning: the app id, the thread, and the caller's stack frames, those
	 * outside this library and the proxy and reflection frames, one per line.
	 */
	public static String getCurrentDebugInfo(String appId) {
		StringBuilder sb = new StringBuilder("appId:").append(appId).append(",thread:")
				.append(Thread.currentThread().getName());
		for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
			if (isCallerFrame(frame.getClassName())) {
				sb.append("\n\tat ").append(frame);
			}
		}
		return sb.toString();
	}

	private static boolean isCallerFrame(String className) {
		if (className.startsWith("java.lang.reflect.") || className.startsWith("sun.reflect.")
				|| className.startsWith("jdk.internal.") || className.equals(Thread.class.getName())) {
			return false;
		}
		try {
			Class<?> cls = Class.forName(className, false, DebugUtils.class.getClassLoader());
			if (Proxy.isProxyClass(cls)) {
				return false;
			}
			CodeSource source = cls.getProtectionDomain().getCodeSource();
			return LIBRARY == null || source == null || !LIBRARY.getLocation().equals(source.getLocation());
		} catch (ClassNotFoundException e) {
			return !className.contains("$Proxy");
		}
	}
}
