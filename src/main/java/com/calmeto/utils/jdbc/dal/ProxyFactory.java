/*
 * Builds JDK dynamic proxies for Connection, Statement and ResultSet and registers each proxy's
 * status in the shared DALContext. Handler turns each call into an Invocation carrying the data
 * source's interceptor chain, and invokeEnd is the last step of that chain. Statuses are keyed by
 * proxy identity and stored only after the proxy exists, so any status lookup must use the proxy
 * itself. After a call succeeds, Handler updates the transaction and batch state kept in the
 * status.
 */
package com.calmeto.utils.jdbc.dal;

import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;
import com.calmeto.utils.jdbc.dal.ex.DALPrepardStatementStatus;
import com.calmeto.utils.jdbc.dal.ex.DALResultSetStatus;
import com.calmeto.utils.jdbc.dal.ex.DALStatementStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Makes the proxies of the data access layer. A logical proxy has no target: its calls are served
 * by the interceptor chain from the resources kept in its status. A physical proxy wraps one real
 * JDBC object and runs the same chain before calling it.
 */
public class ProxyFactory {

	/**
	 * A null target makes a logical connection; a real target makes a physical one. The creator is
	 * null, so a connection has no parent proxy.
	 */
	public static Connection getConnectionProxy(Connection target, DALContext dalContext) {
		return newProxy(Connection.class, target, new DALConnectionStatus(), null, dalContext);
	}

	public static ResultSet getResultSetProxy(ResultSet target, DALContext dalContext) {
		return newProxy(ResultSet.class, target, new DALResultSetStatus(), null, dalContext);
	}

	static Statement getStatementProxy(Class<?> type, Statement target, Invocation<?> creator, DALContext dalContext) {
		// Any PreparedStatement subtype, CallableStatement included, gets the prepared status,
		// which supplies the SQL that a no-argument addBatch records.
		DALStatementStatus status = PreparedStatement.class.isAssignableFrom(type) ? new DALPrepardStatementStatus()
				: new DALStatementStatus();
		return (Statement) newProxy(type, target, status, creator, dalContext);
	}

	private static <P> P newProxy(Class<P> type, Object target, DALStatus<?> status, Invocation<?> creator,
			DALContext dalContext) {
		status.setCreatorInvocation(creator);
		// The proxy implements only the requested interface, so the cast holds. The status is put
		// after creation because the proxy object is its key.
		P proxy = type.cast(Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(), new Class<?>[] { type },
				new Handler(type, target, dalContext)));
		dalContext.putStatus(proxy, status);
		return proxy;
	}

	/**
	 * The end of the chain of an invocation.
	 */
	public static Object invokeEnd(DALContext dalContext, Invocation<?> invocation) throws Throwable {
		Object proxy = invocation.getProxy();
		String name = invocation.getMethod().getName();
		DALStatus<?> status = dalContext.getStatus(proxy);
		// Parent lookups return the creator's proxy rather than a real object, so callers stay
		// inside the proxied layer.
		if ((proxy instanceof Statement && "getConnection".equals(name))
				|| (proxy instanceof ResultSet && "getStatement".equals(name))) {
			return status.getCreatorInvocation().getProxy();
		}
		// Physical proxy: the real object runs the call, and a Statement returned by a real
		// Connection is wrapped in turn so its calls also pass through the chain.
		if (invocation.getTarget() != null) {
			Object ret = ReflectionUtils.invokeTarget(invocation, invocation.getTarget());
			if (proxy instanceof Connection && ret instanceof Statement) {
				return getStatementProxy(invocation.getMethod().getReturnType(), (Statement) ret, invocation, dalContext);
			}
			return ret;
		}
		// Logical connection: statements are made without a target and with this invocation as
		// creator, so no real statement exists yet.
		if (proxy instanceof Connection
				&& ("createStatement".equals(name) || "prepareStatement".equals(name) || "prepareCall".equals(name))) {
			return getStatementProxy(invocation.getMethod().getReturnType(), null, invocation, dalContext);
		}
		// Any other call on a logical proxy runs on its first resource in opening order. For
		// example, with resources opened on "a" and then "b", it goes to the one from "a".
		Object resource = status.getFirstResource();
		if (resource == null) {
			throw new DALRunTimeException("no resource to invoke " + name + " on " + proxy);
		}
		return ReflectionUtils.invokeTarget(invocation, resource);
	}

	private static class Handler implements InvocationHandler {

		private final Class<?> type;
		private final Object target;
		private final DALContext dalContext;

		Handler(Class<?> type, Object target, DALContext dalContext) {
			this.type = type;
			this.target = target;
			this.dalContext = dalContext;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Object methods bypass the chain. equals and hashCode use identity, matching the
			// identity status map, and toString shows the type, the identity hash and any target.
			if (method.getDeclaringClass() == Object.class) {
				if ("equals".equals(method.getName())) {
					return proxy == args[0];
				} else if ("hashCode".equals(method.getName())) {
					return System.identityHashCode(proxy);
				}
				return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy))
						+ (target == null ? "" : "[" + target + "]");
			}
			// CallableStatement proxies use the PreparedStatement chain, because the chain tables
			// have no CallableStatement key.
			Class<?> chainType = type == CallableStatement.class ? PreparedStatement.class : type;
			Invocation<Object> invocation = new Invocation<Object>(proxy, target, method, args,
					dalContext.getDalDataSource().getInterceptors(chainType), dalContext);
			Object ret;
			try {
				ret = invocation.proceed();
			} catch (Throwable e) {
				// Strips the reflection wrappers so the caller sees the driver's own exception;
				// the loop stops at a wrapper with no cause.
				while ((e instanceof InvocationTargetException || e instanceof UndeclaredThrowableException)
						&& e.getCause() != null) {
					e = e.getCause();
				}
				throw e;
			}
			// Reached only after success, so a failed call leaves the status unchanged.
			afterInvoke(dalContext.getStatus(proxy), method.getName(), args);
			return ret;
		}

		/**
		 * Keeps the status in step with a call that succeeded.
		 */
		private void afterInvoke(DALStatus<?> status, String name, Object[] args) {
			if (status instanceof DALConnectionStatus) {
				DALConnectionStatus connectionStatus = (DALConnectionStatus) status;
				// setAutoCommit(true) ends the transaction. setAutoCommit(false) begins one only
				// when none is open, so repeating it does not restart it.
				if ("setAutoCommit".equals(name)) {
					if (Boolean.TRUE.equals(args[0])) {
						connectionStatus.endTransaction();
					} else if (!connectionStatus.isInTransaction()) {
						connectionStatus.beginTransaction();
					}
				} else if (("commit".equals(name) || "rollback".equals(name)) && args == null
						&& connectionStatus.isInTransaction()) {
					// A no-argument commit or rollback inside a transaction starts the next one;
					// rollback(Savepoint) has arguments and does not.
					connectionStatus.beginTransaction();
				}
			} else if (status instanceof DALStatementStatus) {
				DALStatementStatus statementStatus = (DALStatementStatus) status;
				if ("addBatch".equals(name)) {
					// addBatch(sql) records its text; a no-argument addBatch, which only prepared
					// statements have, records the prepared SQL.
					statementStatus.addBatchSql(args == null ? ((DALPrepardStatementStatus) statementStatus)
							.getPreparedSQL() : (String) args[0]);
				} else if ("executeBatch".equals(name) || "clearBatch".equals(name)) {
					statementStatus.endBatch();
				}
			}
		}
	}
}
