/*
 * Implements the separation hooks for java.sql.Connection proxies. createStatement and
 * prepareStatement proceed through the invocation, getAutoCommit is answered from the status's
 * transaction flag, and commit reaches only the default datasource's connection. Any other proxied
 * call is recorded and then replayed on every connection already opened. Original methods run on a
 * read connection obtained through SeparateUtils.applayConnection.
 */
package com.calmeto.utils.jdbc.dal.support.separate;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

import java.sql.Connection;

public class ConnectionSeparateInterceptor extends
		AbstractSeparateInterceptor<Connection> {

	protected Object commitProcess(DALContext dalContext,Invocation<Connection> invocation) throws Throwable{
		DALConnectionStatus connectionStatus=dalContext.getStatus(invocation.getProxy());
		// Only the first connection opened on the default (write) datasource is committed; if none
		// was opened, for example after reads only, commit does nothing and returns null.
		java.sql.Connection con = connectionStatus.getFirstRes(dalContext.getDalDataSource().getDefaultDs());
		if(con!=null)
			con.commit();
		return null;
	}

	@Override
	public Object proxyMethodImpl(DALContext dalContext,Invocation<Connection> invocation)
			throws Throwable {
		if ("createStatement".equals(invocation.getMethod().getName()) || "prepareStatement".equals(invocation.getMethod().getName())
				){
			return  invocation.proceed();
		}
		if("getAutoCommit".equals(invocation.getMethod().getName())){
			DALConnectionStatus connectionStatus=dalContext.getStatus(invocation.getProxy());
			// Auto-commit is reported as true exactly when the status says no transaction is in
			// progress.
			return !connectionStatus.isInTransaction();
		}
		if("commit".equals(invocation.getMethod().getName())){
			return commitProcess(dalContext, invocation);
		}
		
		DALConnectionStatus connectionStatus=dalContext.getStatus(invocation.getProxy());
		// The call is recorded before the fan-out, and SeparateUtils.applayConnection passes each
		// connection it opens later to this same recorder's applyTarget.
		connectionStatus.getInvocationRecorder().addInvocation(invocation);
		for (java.sql.Connection con : connectionStatus.getAllResources()) {
			ReflectionUtils.invokeTarget(invocation, con);
		}
		return null;
	}

	@Override
	public Object originalMethodImpl(DALContext dalContext,Invocation<Connection> invocation) throws Throwable {
		DALConnectionStatus connectionStatus=dalContext.getStatus(invocation.getProxy());
		// Passing false selects the read datasource: the one this status already read from, or a
		// newly chosen one.
		java.sql.Connection con = SeparateUtils.applayConnection(dalContext,connectionStatus, false);
		return ReflectionUtils.invokeTarget(invocation, con);
	}


	
}
