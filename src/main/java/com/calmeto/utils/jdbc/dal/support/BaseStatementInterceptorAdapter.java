/*
 * Routes intercepted Statement calls by method name. Any method whose name starts with "execute"
 * is timed and passed through the before, error and after hooks. "addBatch" gets only the before
 * hook, and every other method proceeds untouched. The SQL handed to the hooks comes from
 * getPrintSql, or for executeBatch from the batch record kept in the context's status for the
 * statement proxy. Subclasses supply the three hooks and may override how the SQL is obtained.
 */
package com.calmeto.utils.jdbc.dal.support;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.ex.DALStatementStatus;

import java.sql.Statement;

/**
 * sql执行拦截器
 */
public abstract class BaseStatementInterceptorAdapter implements Interceptor<Statement> {
    /**
     * Configuration keys that subclasses look up per application id; the default threshold is in
     * milliseconds.
     */
    protected static final String TRACE_PREPAREDSTATEMENT_ARGS = "DAL_TRACE_PREPAREDSTATEMENT_ARGS";
    protected static final String EXECUTE_TIMEOUT_THRESHOLD = "DAL_EXECUTESQL_TIMEOUT_THRESHOLD";
    protected static final long DEFAULT_EXECUTE_TIMEOUT_THRESHOLD = 1000;

    @Override
    public Object intercept(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        dalContext.getDalDataSource().getDalLog().debug("{} invoke {}", invocation.getProxy(), methodName);

        // A prefix match, so execute, executeQuery, executeUpdate, executeBatch and any other
        // execute-named method all take the timed path.
        if (methodName.startsWith("execute")) {
            return executeProcess(dalContext, invocation);
        } else if ("addBatch".equals(methodName)) {
            return addBatchProcess(dalContext, invocation);
        }
        return invocation.proceed();
    }

    private Object addBatchProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        String sql = getPrintSql(dalContext, invocation);
        handleBefore(sql, dalContext, invocation);
        dalContext.getDalDataSource().getDalLog().debug("{} addBatch:{}", invocation.getProxy(), sql);
        return invocation.proceed();
    }

    /**
     * 获取执行的SQL语句
     */
    protected String getPrintSql(DALContext dalContext, Invocation<Statement> invocation) {
        return getOriginalSql(dalContext, invocation);
    }

    /**
     * 获取原始提供的sql语句
     */
    protected String getOriginalSql(DALContext dalContext, Invocation<Statement> invocation) {
        // Treats the first argument as the SQL string, as in execute(String) and addBatch(String);
        // a call with no arguments fails here unless a subclass overrides this method.
        return (String) invocation.getArgs()[0];
    }

    private Object executeProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        String sql = null;
        // executeBatch carries no SQL argument, so the text comes from what the status collected
        // for this statement proxy.
        if ("executeBatch".equals(invocation.getMethod().getName())) {
            sql = getBatchSqlStat(dalContext, invocation);
        } else {
            sql = getPrintSql(dalContext, invocation);
        }

        handleBefore(sql, dalContext, invocation);
        // Only proceed falls inside the measured span; the handleBefore work is excluded.
        long start = System.currentTimeMillis();
        Object o = null;
        try {
            o = invocation.proceed();
        } catch (Exception e) {
            handleError(sql, dalContext, invocation, e);
        }
        long cost = System.currentTimeMillis() - start;
        handleAfter(sql, dalContext, invocation, cost);
        return o;
    }


    protected String getBatchSqlStat(DALContext dalContext, Invocation<Statement> invocation) {
        DALStatementStatus status = dalContext.getStatus(invocation.getProxy());
        return status.getBatchSqlStat().toString();
    }

    /**
     * Receives the exception from proceed; the implementation decides whether to rethrow it.
     */
    protected abstract void handleError(String sql, DALContext dalContext, Invocation<Statement> invocation, Throwable e) throws Throwable;

    protected abstract void handleBefore(String sql, DALContext dalContext, Invocation<Statement> invocation) throws Throwable;

    protected abstract void handleAfter(String sql, DALContext dalContext, Invocation<Statement> invocation, long cost) throws Throwable;

}
