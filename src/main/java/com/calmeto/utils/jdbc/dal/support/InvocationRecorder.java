package com.calmeto.utils.jdbc.dal.support;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the setter calls made on a proxy, so they can be replayed on a resource opened later: the
 * latest call for each prepared statement parameter, and for any other setter the latest call of
 * that name.
 */
public class InvocationRecorder {

	/** Answered by the proxy path itself: neither simple getters nor original methods. */
	private static final List<String> PROXY_METHODS = Arrays.asList("createStatement", "prepareStatement",
			"getAutoCommit", "getConnection", "getGeneratedKeys", "getUpdateCount", "getMoreResults", "getResultSet");

	/** Cannot span several physical connections. */
	private static final List<String> UNSUPPORTED_METHODS = Arrays.asList("setSavepoint", "releaseSavepoint");

	private final Map<String, Invocation<?>> invocations = new LinkedHashMap<String, Invocation<?>>();

	public synchronized void addInvocation(Invocation<?> invocation) {
		String name = invocation.getMethod().getName();
		if (!name.startsWith("set") || invocation.getArgs() == null) {
			return;
		}
		String key = isParameterSetter(invocation) ? "param:" + invocation.getArgs()[0] : name;
		// removed first, so the order of the map is the order of the latest calls
		invocations.remove(key);
		invocations.put(key, invocation);
	}

	public synchronized List<Invocation<?>> getAllInvocation() {
		return new ArrayList<Invocation<?>>(invocations.values());
	}

	/**
	 * Replays every recorded call, in order, on a newly opened resource.
	 */
	public void applyTarget(Object target) throws Throwable {
		for (Invocation<?> invocation : getAllInvocation()) {
			ReflectionUtils.invokeTarget(invocation, target);
		}
	}

	public synchronized void cleanAllInvocation() {
		invocations.clear();
	}

	public synchronized void cleanInvocation(String[] methodNames) {
		List<String> names = Arrays.asList(methodNames);
		invocations.values().removeIf(invocation -> names.contains(invocation.getMethod().getName()));
	}

	/**
	 * A parameter setter of a prepared or callable statement, such as setInt(1, 5).
	 */
	public boolean isParameterSetter(Invocation<?> invocation) {
		Class<?> declaring = invocation.getMethod().getDeclaringClass();
		return (declaring == PreparedStatement.class || declaring == CallableStatement.class)
				&& invocation.getMethod().getName().startsWith("set");
	}

	/**
	 * A get/is method with no parameters whose interface has a one-argument setter of the same name.
	 */
	public boolean isSimpleGetter(Method method) {
		if (method.getParameterTypes().length > 0 || isProxyMethod(method)) {
			return false;
		}
		String setterName = getSetterName(method);
		if (setterName == null) {
			return false;
		}
		for (Method m : method.getDeclaringClass().getMethods()) {
			if (m.getName().equals(setterName) && m.getParameterTypes().length == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The last recorded one-argument call of the getter's setter, or null.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> Invocation<T> getSetterValue(Method getter) {
		Invocation<?> setter = invocations.get(getSetterName(getter));
		return setter != null && setter.getArgs().length == 1 ? (Invocation<T>) setter : null;
	}

	/**
	 * A method that returns a value and reads it from a single real resource.
	 */
	public boolean isOriginalMethod(Method method) {
		return method.getReturnType() != void.class && !isProxyMethod(method);
	}

	/**
	 * Refuses the savepoint calls, which cannot span several physical connections.
	 */
	public void supportCheck(Method method) {
		if (UNSUPPORTED_METHODS.contains(method.getName())
				|| ("rollback".equals(method.getName()) && method.getParameterTypes().length == 1)) {
			throw new DALRunTimeException("not support method:" + method.getName());
		}
	}

	private boolean isProxyMethod(Method method) {
		return ResultSet.class.isAssignableFrom(method.getDeclaringClass()) || PROXY_METHODS.contains(method.getName())
				|| method.getName().startsWith("execute");
	}

	private String getSetterName(Method getter) {
		String name = getter.getName();
		if (name.startsWith("get") && name.length() > 3) {
			return "set" + name.substring(3);
		}
		if (name.startsWith("is") && name.length() > 2) {
			return "set" + name.substring(2);
		}
		return null;
	}
}
