/*
 * Dispatches intercepted Connection calls by method name to five abstract hooks: setAutoCommit,
 * commit, close, rollback and prepareStatement. Each call is logged at debug level first, and any
 * other method proceeds directly. Each hook is handed the invocation and must call proceed itself
 * and return its result, so a hook that never calls proceed suppresses the real call.
 */
package com.calmeto.utils.jdbc.dal.support;

import com.calmeto.utils.jdbc.dal.DALContext;

import java.sql.Connection;

/**
 * Connection操作拦截器
 */
public abstract class ConnectionInterceptorAdapter implements Interceptor<Connection> {
    /**
     * Per-application configuration keys for the connection-lifetime and transaction-duration
     * warning thresholds, with defaults in milliseconds.
     */
    protected static final String CONNECTION_TIMEOUT_THRESHOLD = "DAL_CONNECTION_TIMEOUT_THRESHOLD";
    protected static final String TRANSACTION_TIMEOUT_THRESHOLD = "DAL_TRANSACTION_TIMEOUT_THRESHOLD";
    protected static final long DEFAULT_CONNECTION_TIMEOUT_THRESHOLD = 3000;
    protected static final long DEFAULT_TRANSACTION_TIMEOUT_THRESHOLD = 3000;


    @Override
    public Object intercept(DALContext dalContext, Invocation<Connection> invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        dalContext.getDalDataSource().getDalLog().debug("{} invoke {}", invocation.getProxy(), methodName);
        // Matching is on the name only, so every overload of a method, such as all
        // prepareStatement variants, reaches the same hook.
        if ("setAutoCommit".equals(methodName)) {
            return setAutoCommitProcess(dalContext, invocation);
        } else if ("commit".equals(methodName)) {
            return commitProcess(dalContext, invocation);
        } else if ("close".equals(methodName)) {
            return closeProcess(dalContext, invocation);
        } else if ("rollback".equals(methodName)) {
            return rollbackProcess(dalContext, invocation);
        } else if ("prepareStatement".equals(methodName)) {
            return prepareStatementProcess(dalContext, invocation);
        }
        return invocation.proceed();
    }


    /**
     * 调用{@link java.sql.Connection#prepareStatement(String)} 的扩展逻辑
     */
    protected abstract Object prepareStatementProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable;

    /**
     * 调用{@link Connection#rollback()}的扩展逻辑
     */
    protected abstract Object rollbackProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable;

    /**
     * 调用{@link Connection#close()}的扩展逻辑
     */
    protected abstract Object closeProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable;

    /**
     * 调用{@link Connection#commit()}的扩展逻辑
     */
    protected abstract Object commitProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable;

    /**
     * 调用{@link java.sql.Connection#setAutoCommit(boolean)}方法时扩展逻辑
     */
    protected abstract Object setAutoCommitProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable;

}
