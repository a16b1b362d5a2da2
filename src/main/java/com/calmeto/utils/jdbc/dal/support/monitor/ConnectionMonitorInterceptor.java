/*
 * Measures how long connections are held and how long transactions run, and audits the SQL passed
 * to prepareStatement. Commit, rollback and close each call the real method first, and log and
 * rethrow any failure. After that they compute the elapsed time from start times kept in the
 * connection's status. They log at warn with debug info when that time reaches the configured
 * threshold, and at info otherwise. setAutoCommit passes through unchanged.
 */
package com.calmeto.utils.jdbc.dal.support.monitor;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.config.ConfigurationUtils;
import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;
import com.calmeto.utils.jdbc.dal.support.ConnectionInterceptorAdapter;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.utils.AuditUtils;
import com.calmeto.utils.jdbc.dal.utils.DebugUtils;

import java.sql.Connection;

/**
 * 显示Connection及事务使用耗时，审核预编译的sql
 */
public class ConnectionMonitorInterceptor extends ConnectionInterceptorAdapter {
    @Override
    protected Object setAutoCommitProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable {
        // Adds no work of its own; the transaction start time is only read from the status, not
        // recorded here.
        return invocation.proceed();
    }

    @Override
    protected Object commitProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable {
        Object o = null;
        try {
            // The real commit runs first, so only successful commits are timed; a failure is
            // logged and rethrown before any timing.
            o = invocation.proceed();
        } catch (Exception e) {
            dalContext.getDalDataSource().getDalLog().error("{} commit failed.", e, invocation.getProxy());
            throw e;
        }

        DALConnectionStatus status = dalContext.getStatus(invocation.getProxy());

        // Falls back to the connection's start time when no transaction start was recorded.
        // Example: the connection started at 10000, there is no transaction start, and the commit
        // ends at 13500; the cost of 3500 is at or above the default 3000 and logs a warning.
        Long transBegin = (status.getTransactionStartTime() == null ? status.getStartTime() : status.getTransactionStartTime());
        long cost = System.currentTimeMillis() - transBegin;
        String appId = dalContext.getDalDataSource().getAppId();
        // The threshold is read on every call, keyed by application id, and defaults to 3000 ms
        // when not configured.
        long threshold = ConfigurationUtils.getWithDefaultVal(appId, TRANSACTION_TIMEOUT_THRESHOLD, DEFAULT_TRANSACTION_TIMEOUT_THRESHOLD);
        // Uses >=, so a cost exactly equal to the threshold already warns.
        if (cost >= threshold) {
            dalContext.getDalDataSource().getDalLog().warn("{} too long transaction used:{}ms,threshold:{}ms.transId:{}\n{}",
                    invocation.getProxy(), cost, threshold,
                    status.getTransId(),
                    DebugUtils.getCurrentDebugInfo(appId));
        } else {
            dalContext.getDalDataSource().getDalLog().info("{} transaction used:{}ms,threshold:{}ms.transId:{}",
                    invocation.getProxy(), cost, threshold, status.getTransId());
        }

        return o;

    }

    @Override
    protected Object closeProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable {
        Object o = null;
        try {
            o = invocation.proceed();
        } catch (Exception e) {
            dalContext.getDalDataSource().getDalLog().error("{} close failed.", e, invocation.getProxy());
            throw e;
        }

        // Connection lifetime runs from the status start time to just after the real close,
        // whatever transactions occurred in between.
        long cost = System.currentTimeMillis() - ((DALConnectionStatus) dalContext.getStatus(invocation.getProxy())).getStartTime();
        String appId = dalContext.getDalDataSource().getAppId();
        long threshold = ConfigurationUtils.getWithDefaultVal(appId, CONNECTION_TIMEOUT_THRESHOLD, DEFAULT_CONNECTION_TIMEOUT_THRESHOLD);

        if (cost >= threshold) {
            dalContext.getDalDataSource().getDalLog().warn("{} too long connection used:{}ms,threshold:{}ms.\n{}",
                    invocation.getProxy(), cost, threshold,
                    DebugUtils.getCurrentDebugInfo(appId));
        } else {
            dalContext.getDalDataSource().getDalLog().info("{} connection used:{}ms,threshold:{}ms.",
                    invocation.getProxy(), cost, threshold);
        }

        return o;
    }

    @Override
    protected Object rollbackProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable {
        Object o = null;
        try {
            o = invocation.proceed();
        } catch (Exception e) {
            dalContext.getDalDataSource().getDalLog().error("{} transaction rollback fail.", e, invocation.getProxy());
            throw e;
        }

        DALConnectionStatus status = dalContext.getStatus(invocation.getProxy());
        // Uses the same duration rule as commit, so a rollback of a long transaction is reported
        // like a slow commit.
        Long transBegin = (status.getTransactionStartTime() == null ? status.getStartTime() : status.getTransactionStartTime());
        long cost = System.currentTimeMillis() - transBegin;
        String appId = dalContext.getDalDataSource().getAppId();
        long threshold = ConfigurationUtils.getWithDefaultVal(appId, TRANSACTION_TIMEOUT_THRESHOLD, DEFAULT_TRANSACTION_TIMEOUT_THRESHOLD);
        if (cost >= threshold) {
            dalContext.getDalDataSource().getDalLog().warn("{} too long transaction used:{}ms,threshold:{}ms.transId:{}\n{}",
                    invocation.getProxy(), cost,
                    threshold, status.getTransId(),
                    DebugUtils.getCurrentDebugInfo(appId));
        } else {
            dalContext.getDalDataSource().getDalLog().info("{} transaction used:{}ms,threshold:{}ms.transId:{}",
                    invocation.getProxy(), cost, threshold,
                    status.getTransId());
        }

        return o;
    }

    @Override
    protected Object prepareStatementProcess(DALContext dalContext, Invocation<Connection> invocation) throws Throwable {
        // The first argument is the SQL string in every prepareStatement overload; the audit runs
        // before the statement is prepared.
        String sql = (String) invocation.getArgs()[0];
        // Any exception from AuditUtils.check propagates, and the real prepareStatement is then
        // never called.
        AuditUtils.check(dalContext.getDalDataSource(), sql);
        return invocation.proceed();
    }
}
