/*
 * Intercepts calls made on a proxied JDBC Statement and runs each one on a real statement, opened
 * from either a read data source or the default write data source. proxyMethodImpl dispatches on
 * the method name. Execute calls choose read or write per SQL through SeparateUtils, get a target
 * statement from applayStatement, and store the update count, generated keys and current result
 * set in the DALStatementStatus that the DALContext keeps for the proxy. Later getters answer from
 * that status, not from a target statement. Other calls are recorded and replayed, so statements
 * created later receive the same settings.
 */
package com.calmeto.utils.jdbc.dal.support.separate;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.ProxyFactory;
import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;
import com.calmeto.utils.jdbc.dal.ex.DALResultSetStatus;
import com.calmeto.utils.jdbc.dal.ex.DALStatementStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Statement-specific interceptor; the shared logic and the invocation recorder come from
 * AbstractSeparateInterceptor.
 */
public class StatementSeparateInterceptor extends AbstractSeparateInterceptor<Statement> {
    final Log LOG = LogFactory.getLog(this.getClass());

    @SuppressWarnings("unchecked")
    @Override
    public Object originalMethodImpl(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Passing false selects the read-side statement, which is created on first use, so calls
        // routed here always run against the read data source.
        Statement st = applayStatement(dalContext, statementStatus, false);
        return ReflectionUtils.invokeTarget(invocation, st);
    }

    @Override
    public Object proxyMethodImpl(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {

        // getConnection is not sent to any target statement; invocation.proceed() answers it.
        if ("getConnection".equals(invocation.getMethod().getName())) {
            return invocation.proceed();
        } else if (invocation.getMethod().getName().startsWith("execute")) {
            return processExecute(dalContext, invocation);
        } else if ("addBatch".equals(invocation.getMethod().getName())) {
            return addBatchProcess(dalContext, invocation);
        } else if ("getGeneratedKeys".equals(invocation.getMethod().getName())) {
            return getGeneratedKeysProcess(dalContext, invocation);
        } else if ("getUpdateCount".equals(invocation.getMethod().getName())) {
            return getUpdateCountProcess(dalContext, invocation);
        } else if ("getMoreResults".equals(invocation.getMethod().getName())) {
            return getMoreResultsProcess(dalContext, invocation);
        } else if ("getResultSet".equals(invocation.getMethod().getName())) {
            return getResultSetProcess(dalContext, invocation);
        } else if ("clearBatch".equals(invocation.getMethod().getName())) {
            return clearBatchProcess(dalContext, invocation);
        } else {
            DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
            // The invocation is recorded first so that applayStatement can replay it onto
            // statements created later, while the loop below applies it to those that already
            // exist.
            this.getInvokeRecorder(dalContext, invocation.getProxy()).addInvocation(invocation);
            // record the call and replay it on every statement created so far
            for (Statement st : statementStatus.getAllResources()) {
                ReflectionUtils.invokeTarget(invocation, st);
            }
            // The results of the replayed calls are discarded, and the proxy caller receives null.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Object addBatchProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Batched SQL always goes to the write-side statement, which is the same statement
        // executeBatchProcess and clearBatchProcess later use.
        Statement st = applayStatement(dalContext, statementStatus, true);
        Object connectionProxy = statementStatus.getCreatorInvocation().getProxy();
        DALConnectionStatus connectionStatus = dalContext.getStatus(connectionProxy);
        // Marks the connection that created this statement as having written, through its
        // DALConnectionStatus.
        SeparateUtils.markedWrite(connectionStatus);
        return ReflectionUtils.invokeTarget(st, invocation.getMethod(), invocation.getArgs());
    }

    @SuppressWarnings("unchecked")
    private Object executeQueryProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        Object connectionProxy = statementStatus.getCreatorInvocation().getProxy();
        DALConnectionStatus connectionStatus = dalContext.getStatus(connectionProxy);
        String sql = getOriginalSQL(statementStatus, invocation);
        //预处理resultSet
        ResultSet rs = ProxyFactory.getResultSetProxy(null, dalContext);
        DALResultSetStatus rsStatus = dalContext.getStatus(rs);
        rsStatus.setCreatorInvocation(invocation);
        Statement st = null;
        // readDsTest decides from the SQL and the connection status; when it says no, the
        // connection is marked as written before the write statement is obtained.
        boolean useReadDs = SeparateUtils.readDsTest(dalContext, connectionStatus, sql);
        if (useReadDs) {
            st = applayStatement(dalContext, statementStatus, false);
        } else {
            SeparateUtils.markedWrite(connectionStatus);
            st = applayStatement(dalContext, statementStatus, true);
        }
        String dirtySql = SeparateUtils.getDirtyReadSql(dalContext.getDalDataSource().getAppId(), sql);
        // On the read path the SQL argument is replaced by the dirty-read SQL built for the data
        // source's app id; the write path passes the original arguments unchanged.
        Object[] args = useReadDs ? replaceSqlArgs(invocation.getArgs(), dirtySql) : invocation.getArgs();
        ResultSet myRs = (ResultSet) ReflectionUtils.invokeTarget(st, invocation.getMethod(), args);
        rsStatus.addResource("01", myRs);
        // An update count of -1 follows the JDBC convention that the current result is a result
        // set.
        statementStatus.setUpdateCount(-1);
        // The proxy, not the driver's result set, is stored and returned, so a later getResultSet
        // hands out the same proxy.
        statementStatus.setCurrentResultSet(rs);
        return rs;
    }

    @SuppressWarnings("unchecked")
    private Object executeUpdateProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Example: executeUpdate(sql, Statement.RETURN_GENERATED_KEYS) gives true;
        // executeUpdate(sql, new int[]{1}) gives false, because its second argument is not an
        // Integer.
        boolean isAutoGenerateKey = isAutoGeneratedKeys(statementStatus, invocation);
        Statement st = applayStatement(dalContext, statementStatus, true);
        Object connectionProxy = statementStatus.getCreatorInvocation().getProxy();
        DALConnectionStatus connectionStatus = dalContext.getStatus(connectionProxy);
        SeparateUtils.markedWrite(connectionStatus);
        Integer count = (Integer) ReflectionUtils.invokeTarget(st, invocation.getMethod(), invocation.getArgs());
        // Keys are read from the target right after execution; otherwise they are cleared, so keys
        // from an earlier statement are not returned.
        if (isAutoGenerateKey)
            statementStatus.setGeneratedKeys(st.getGeneratedKeys());
        else
            statementStatus.setGeneratedKeys(null);
        statementStatus.setUpdateCount(count);
        // An update leaves no current result set, so getResultSet and getMoreResults then report
        // none.
        statementStatus.setCurrentResultSet(null);
        return count;
    }

    @SuppressWarnings("rawtypes")
    protected boolean isAutoGeneratedKeys(DALStatementStatus statementStatus, Invocation<Statement> invocation) {
        if (invocation.getArgs() != null && invocation.getArgs().length > 1 && Integer.valueOf(Statement.RETURN_GENERATED_KEYS).equals(invocation.getArgs()[1])) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private Object executeProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        boolean ret = false;
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Empties the set of current statements; applayStatement adds a statement to it only when
        // it creates a new one.
        statementStatus.getCurrentStatementSet().clear();
        ResultSet rs = ProxyFactory.getResultSetProxy(null, dalContext);
        DALResultSetStatus rsStatus = dalContext.getStatus(rs);
        rsStatus.setCreatorInvocation(invocation);
        boolean isAutoGenerateKey = isAutoGeneratedKeys(statementStatus, invocation);
        statementStatus.setUpdateCount(0);
        Object connectionProxy = statementStatus.getCreatorInvocation().getProxy();
        DALConnectionStatus connectionStatus = dalContext.getStatus(connectionProxy);
        String sql = getOriginalSQL(statementStatus, invocation);
        Statement st = null;
        boolean useReadDs = SeparateUtils.readDsTest(dalContext, connectionStatus, sql);
        if (useReadDs) {
            st = applayStatement(dalContext, statementStatus, false);
        } else {
            SeparateUtils.markedWrite(connectionStatus);
            st = applayStatement(dalContext, statementStatus, true);
        }
        String dirtySql = SeparateUtils.getDirtyReadSql(dalContext.getDalDataSource().getAppId(), sql);
        Object[] args = useReadDs ? replaceSqlArgs(invocation.getArgs(), dirtySql) : invocation.getArgs();
        // Same read/write choice and SQL substitution as executeQueryProcess, but the target's
        // boolean result decides whether a result set is exposed.
        boolean executeRet = (Boolean) ReflectionUtils.invokeTarget(st, invocation.getMethod(), args);
        if (isAutoGenerateKey)
            statementStatus.setGeneratedKeys(st.getGeneratedKeys());
        else
            statementStatus.setGeneratedKeys(null);
        if (executeRet) {
            ret = true;
        }
        // The driver's count is -1 when the result is a result set, and only then is the real
        // result set attached to the proxy.
        int updateCount = st.getUpdateCount();
        statementStatus.setUpdateCount(updateCount);
        if (updateCount == -1) {
            rsStatus.addResource("01", st.getResultSet());
        }
        // Any negative count from the driver is stored as -1.
        if (statementStatus.getUpdateCount() < 0)
            statementStatus.setUpdateCount(-1);
        // The proxy becomes the current result set only when execute returned true; otherwise
        // getResultSet yields null.
        statementStatus.setCurrentResultSet(executeRet ? rs : null);
        return ret;
    }

    @SuppressWarnings("unchecked")
    private Object executeBatchProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Runs on the write-side statement, which holds the commands added by addBatchProcess.
        Statement st = applayStatement(dalContext, statementStatus, true);
        return ReflectionUtils.invokeTarget(invocation, st);
    }


    @SuppressWarnings("unchecked")
    protected Statement applayStatement(DALContext dalContext, DALStatementStatus statementStatus, boolean write) throws Throwable {
        // For a write, the key is the default data source name; for a read, it is the name stored
        // under "read" when the read statement was created.
        String dsName = write ? dalContext.getDalDataSource().getDefaultDs() : (String) statementStatus.getExtraInfo("read");
        // An existing statement for that data source is reused, so repeated reads or writes share
        // one target statement.
        Statement st = statementStatus.getFirstRes(dsName);
        if (st != null)
            return st;
        Object connectionProxy = statementStatus.getCreatorInvocation().getProxy();
        DALConnectionStatus connectionStatus = dalContext.getStatus(connectionProxy);
        Connection con = SeparateUtils.applayConnection(dalContext, connectionStatus, write);
        // Re-runs the creating call, for example createStatement with its original arguments, on
        // the real connection that SeparateUtils supplied.
        st = (Statement) ReflectionUtils.invokeTarget(statementStatus.getCreatorInvocation(), con);
        // The name is taken again from the connection status, so the statement is registered under
        // the name the connection actually recorded.
        dsName = (String) connectionStatus.getExtraInfo(write ? "write" : "read");
        // Replays the recorded settings calls so the new statement matches what the caller
        // configured on the proxy.
        statementStatus.getInvocationRecorder().applyTarget(st);
        statementStatus.addResource(dsName, st);
        statementStatus.getCurrentStatementSet().add(st);
        // Storing the name under "read" or "write" lets the next read lookup in this method find
        // the same statement.
        statementStatus.setExtraInfo(write ? "write" : "read", dsName);
        if (LOG.isDebugEnabled()) {
            LOG.debug("create statement by ds:" + dsName);
        }
        return st;
    }

    /**
     * Copies the arguments so the caller's array is untouched; example: ["select 1", 5] becomes
     * [dirtySql, 5]. A null or empty array is returned as given.
     */
    protected Object[] replaceSqlArgs(Object[] args, String sql) {
        if (args != null && args.length > 0) {
            Object[] newArgs = new Object[args.length];
            System.arraycopy(args, 0, newArgs, 0, args.length);
            newArgs[0] = sql;
            return newArgs;
        }
        return args;
    }

    protected String getOriginalSQL(DALStatementStatus statementStatus, Invocation<Statement> invocation) {
        // Reads the SQL from the first call argument, where Statement's execute methods take their
        // SQL.
        return (String) invocation.getArgs()[0];
    }

    protected Object processExecute(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        if ("executeBatch".equals(invocation.getMethod().getName())) {
            return executeBatchProcess(dalContext, invocation);
        } else if ("executeQuery".equals(invocation.getMethod().getName())) {
            return executeQueryProcess(dalContext, invocation);
        } else if ("executeUpdate".equals(invocation.getMethod().getName())) {
            return executeUpdateProcess(dalContext, invocation);
        } else {
            return executeProcess(dalContext, invocation);
        }
    }

    @SuppressWarnings("unchecked")
    private Object getResultSetProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        ResultSet rs = statementStatus.getCurrentResultSet();
        // Each result set is handed out once; the status is cleared, so a second call returns
        // null.
        if (rs != null)
            statementStatus.setCurrentResultSet(null);
        return rs;
    }

    @SuppressWarnings("unchecked")
    private Object getMoreResultsProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Reports true only while the current result set has not yet been taken by getResultSet;
        // it never moves to another result, so no update count follows.
        statementStatus.setUpdateCount(-1);
        if (statementStatus.getCurrentResultSet() != null)
            return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private Object getUpdateCountProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Returns the stored count: -1 after a query, and the driver's count after executeUpdate
        // or execute.
        return statementStatus.getUpdateCount();
    }

    @SuppressWarnings("unchecked")
    private Object getGeneratedKeysProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Returns the keys captured at execution time, or null if the last execution did not
        // request them.
        return statementStatus.getGeneratedKeys();
    }

    @SuppressWarnings("unchecked")
    private Object clearBatchProcess(DALContext dalContext, Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation.getProxy());
        // Only acts while the status reports a batch in progress; applayStatement may create the
        // write statement if none exists yet.
        if (statementStatus.isInBatch()) {
            ReflectionUtils.invokeTarget(invocation, applayStatement(dalContext, statementStatus, true));
            // The current statement set is emptied after the batch is cleared on the write
            // statement.
            statementStatus.getCurrentStatementSet().clear();
        }
        return null;
    }
}
