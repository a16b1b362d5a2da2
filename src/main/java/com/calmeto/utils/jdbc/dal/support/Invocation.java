package com.calmeto.utils.jdbc.dal.support;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.ProxyFactory;

import java.lang.reflect.Method;
import java.util.List;

/**
 * One call on a proxy on its way through the interceptor chain. It keeps its method and arguments,
 * so it can be replayed later on other targets.
 */
public class Invocation<T> {

	private final Object proxy;
	private final T target;
	private final Method method;
	private final Object[] args;
	private final List<Interceptor<?>> interceptors;
	private final DALContext dalContext;
	private int next;

	public Invocation(Object proxy, T target, Method method, Object[] args, List<Interceptor<?>> interceptors,
			DALContext dalContext) {
		this.proxy = proxy;
		this.target = target;
		this.method = method;
		this.args = args;
		this.interceptors = interceptors;
		this.dalContext = dalContext;
	}

	public Object getProxy() {
		return proxy;
	}

	/**
	 * The real object behind the proxy, null for a logical proxy.
	 */
	public T getTarget() {
		return target;
	}

	public Method getMethod() {
		return method;
	}

	public Object[] getArgs() {
		return args;
	}

	/**
	 * Runs the next interceptor, or the end of the chain when none is left.
	 */
	@SuppressWarnings("unchecked")
	public Object proceed() throws Throwable {
		if (next < interceptors.size()) {
			return ((Interceptor<T>) interceptors.get(next++)).intercept(dalContext, this);
		}
		return ProxyFactory.invokeEnd(dalContext, this);
	}
}
