package com.calmeto.utils.jdbc.dal.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

	/**
	 * Replays the invocation's method and arguments on another target.
	 */
	public static Object invokeTarget(Invocation<?> invocation, Object target) throws Throwable {
		return invokeTarget(target, invocation.getMethod(), invocation.getArgs());
	}

	/**
	 * Throws the cause of an InvocationTargetException, not the wrapper.
	 */
	public static Object invokeTarget(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
