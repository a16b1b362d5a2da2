/*
 * Supplies the two result-set paths that AbstractSeparateInterceptor dispatches to when a proxy
 * has no bound target and is still open; neither path opens a connection or chooses a data source.
 */
package com.calmeto.utils.jdbc.dal.support.separate;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.ex.DALResultSetStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

import java.sql.ResultSet;

/**
 * getStatement passes through. Other proxy calls go to the first underlying result set.
 */
public class ResultSetSeparateInterceptor extends AbstractSeparateInterceptor<ResultSet>{

	@Override
	public Object proxyMethodImpl(DALContext dalContext,Invocation<ResultSet> invocation) throws Throwable {
		if("getStatement".equals(invocation.getMethod().getName()))
			return invocation.proceed();
		// getStatus is typed by this assignment, so the proxy's status must be a
		// DALResultSetStatus.
		DALResultSetStatus resultSetStatus=dalContext.getStatus(invocation.getProxy());
		return ReflectionUtils.invokeTarget(invocation, resultSetStatus.getFirstResource());
	}

	

	@Override
	public Object originalMethodImpl(DALContext dalContext,Invocation<ResultSet> invocation) throws Throwable {
		// Unlike ConnectionSeparateInterceptor, this path chooses no resource and simply proceeds.
		return invocation.proceed();
	}
}
