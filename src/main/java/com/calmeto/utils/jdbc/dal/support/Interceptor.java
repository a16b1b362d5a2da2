package com.calmeto.utils.jdbc.dal.support;

import com.calmeto.utils.jdbc.dal.DALContext;

/**
 * One link of the chain that every call on a proxy runs through.
 */
public interface Interceptor<T> {

	Object intercept(DALContext dalContext, Invocation<T> invocation) throws Throwable;
}
