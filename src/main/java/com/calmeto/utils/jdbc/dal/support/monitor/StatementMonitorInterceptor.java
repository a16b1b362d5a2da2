/*
 * Statement hooks that audit and debug-log SQL before it runs, and log failures with the owning
 * connection and its transaction id. After a successful run they compare the elapsed time with a
 * per-application threshold, logging at warn with debug info when it is reached and at info
 * otherwise. The connection status comes from the proxy returned by the statement proxy's
 * getConnection.
 */
package com.calmeto.utils.jdbc.dal.support.monitor;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.config.ConfigurationUtils;
import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;
import com.calmeto.utils.jdbc.dal.support.BaseStatementInterceptorAdapter;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.utils.AuditUtils;
import com.calmeto.utils.jdbc.dal.utils.DebugUtils;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.Statement;

/**
 * sql执行监控
 */
public class StatementMonitorInterceptor extends BaseStatementInterceptorAdapter {

    @Override
    protected void handleBefore(String sql, DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        // A null SQL skips both the audit and the log line.
        if (sql != null) {
            // An audit failure propagates before the statement runs, so the base class neither
            // executes nor times it.
            AuditUtils.check(dalContext.getDalDataSource(), sql);
            String methodName = invocation.getMethod().getName();
            dalContext.getDalDataSource().getDalLog().debug("{} begin to {}:{}.", invocation.getProxy(), methodName, sql);
        }
    }

    @Override
    protected void handleError(String sql, DALContext dalContext, Invocation<Statement> invocation, Throwable e) throws Throwable {
        // An InvocationTargetException is unwrapped only for the log entry; the original exception
        // is rethrown, so callers see the same type that proceed produced.
        Throwable thr = e instanceof InvocationTargetException ? e.getCause() : e;
        Connection conProxy = ((Statement) invocation.getProxy()).getConnection();
        DALConnectionStatus conStatus = dalContext.getStatus(conProxy);
        dalContext.getDalDataSource().getDalLog().error("{} failed {}:{}.[{},{}]", thr, invocation.getProxy(), invocation.getMethod().getName(), sql, conProxy, conStatus.getTransId());
        // Because of this rethrow, the base class never reaches handleAfter for a failed
        // execution.
        throw e;
    }

    @Override
    protected void handleAfter(String sql, DALContext dalContext, Invocation<Statement> invocation, long cost) throws Throwable {
        String appId = dalContext.getDalDataSource().getAppId();
        String methodName = invocation.getMethod().getName();
        // The default is 1000 ms; for example, an executeQuery taking 1200 ms logs a warning with
        // the current debug info.
        long threshold = ConfigurationUtils.getWithDefaultVal(appId, EXECUTE_TIMEOUT_THRESHOLD, DEFAULT_EXECUTE_TIMEOUT_THRESHOLD);
        Connection conProxy = ((Statement) invocation.getProxy()).getConnection();
        DALConnectionStatus conStatus = dalContext.getStatus(conProxy);
        if (cost >= threshold) {
            dalContext.getDalDataSource().getDalLog().warn("{} {}:{} too long used:{}ms,threshold:{}ms.[{},{}]\n{}",
                    invocation.getProxy(), methodName, sql, cost, threshold, conProxy, conStatus.getTransId(),
                    DebugUtils.getCurrentDebugInfo(appId));
        } else {
            dalContext.getDalDataSource().getDalLog().info("{} {}:{} used:{}ms,threshold:{}ms.[{},{}]",
                    invocation.getProxy(), methodName, sql, cost, threshold, conProxy, conStatus.getTransId());
        }
    }

}
