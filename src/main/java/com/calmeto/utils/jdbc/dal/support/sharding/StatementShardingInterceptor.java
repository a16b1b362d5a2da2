/*
 * Intercepts calls on a proxied JDBC Statement and fans them out to physical statements chosen by
 * sharding routes, keeping per-proxy state in DALStatementStatus. proxyMethodImpl dispatches by
 * method name. Execute calls ask RoutingHelper for pairs of data source key and rewritten SQL, run
 * the call once per pair, and store the merged update count, generated keys and result set proxy,
 * which later getter calls read back. addBatch queues commands on routed statements that
 * executeBatch runs and concatenates. Any other call is recorded for statements created later and
 * applied to every existing one. A temp statement opened for unrouted calls is adopted if a route
 * hits its data source, otherwise closed after the routed call, together with any temp connection.
 */
package com.calmeto.utils.jdbc.dal.support.sharding;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.ProxyFactory;
import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;
import com.calmeto.utils.jdbc.dal.ex.DALResultSetStatus;
import com.calmeto.utils.jdbc.dal.ex.DALStatementStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;
import com.calmeto.utils.jdbc.dal.support.sharding.impl.RoutingHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can change where the SQL and its parameters come from by overriding getOriginalSQL
 * and getParams; routing and fan-out stay here.
 */
public class StatementShardingInterceptor extends
        AbstractShardingInterceptor<Statement> {

    /**
     * Handles calls that are not routed by sending them to one physical statement and returning
     * that statement's result.
     */
    @Override
    public Object originalMethodImpl(DALContext dalContext,
            Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        // After an execution the current set holds the statements it used, so the call goes to the
        // first of them in iteration order.
        if (!statementStatus.getCurrentStatementSet().isEmpty()) {
            for (Statement st : statementStatus.getCurrentStatementSet()) {
                return ReflectionUtils.invokeTarget(invocation, st);
            }
        } else {
            // With no physical statement yet, one is opened on a default connection and kept as
            // the temp resource, so a later routed call can adopt or close it.
            if (!statementStatus.hasResources()) {
                Statement st = applyTempStatement(dalContext,
                        invocation.getProxy());
                return ReflectionUtils.invokeTarget(invocation, st);
            } else {
                for (Statement st : statementStatus.getAllResources()) {
                    return ReflectionUtils.invokeTarget(invocation, st);
                }
            }
        }
        return null;
    }

    @Override
    public Object proxyMethodImpl(DALContext dalContext,
            Invocation<Statement> invocation) throws Throwable {
        if ("getConnection".equals(invocation.getMethod().getName())) {
            // getConnection is passed down the interceptor chain unchanged rather than to a
            // physical statement.
            return invocation.proceed();
        } else if (invocation.getMethod().getName().startsWith("execute")) {
            return processExecute(dalContext, invocation);
        } else if ("addBatch".equals(invocation.getMethod().getName())) {
            return addBatchProcess(dalContext, invocation);
        } else if ("getGeneratedKeys"
                .equals(invocation.getMethod().getName())) {
            return getGeneratedKeysProcess(dalContext, invocation);
        } else if ("getUpdateCount".equals(invocation.getMethod().getName())) {
            return getUpdateCountProcess(dalContext, invocation);
        } else if ("getMoreResults".equals(invocation.getMethod().getName())) {
            return getMoreResultsProcess(dalContext, invocation);
        } else if ("getResultSet".equals(invocation.getMethod().getName())) {
            return getResultSetProcess(dalContext, invocation);
        } else if ("clearBatch".equals(invocation.getMethod().getName())) {
            return clearBatchProcess(dalContext, invocation);
        }
        // For every other method the call is recorded, so applyStatement can apply it to
        // statements created later, and is run on each existing statement; the proxy returns null
        // whatever the targets return.
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        getInvokeRecorder(dalContext, invocation.getProxy()).addInvocation(
                invocation);
        for (Statement st : statementStatus.getAllResources()) {
            ReflectionUtils.invokeTarget(invocation, st);
        }
        return null;
    }

    private Object clearBatchProcess(DALContext dalContext,
            Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        // Outside batch mode clearBatch does nothing.
        if (statementStatus.isInBatch()) {
            // The batched statements drop their commands, then the tracking set is cleared.
            for (Statement st : statementStatus.getCurrentStatementSet()) {
                ReflectionUtils.invokeTarget(invocation, st);
            }
            statementStatus.getCurrentStatementSet().clear();
        }
        return null;
    }

    private Object getResultSetProcess(DALContext dalContext,
            Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        // The merged result set is handed out once: the field is reset, so a second getResultSet
        // returns null until the next execution.
        ResultSet rs = statementStatus.getCurrentResultSet();
        if (rs != null) {
            statementStatus.setCurrentResultSet(null);
        }
        return rs;

    }

    /**
     * 不支持跨表取此数据
     */
    private Object getMoreResultsProcess(final DALContext dalContext,
            final Invocation<Statement> invocation) throws Throwable {
        final DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        // Returns true only while a merged result set has not yet been taken by getResultSet. No
        // update count follows.
        statementStatus.setUpdateCount(-1);
        if (statementStatus.getCurrentResultSet() != null) {
            return true;
        } else {
            return false;
        }
    }

    private Object getUpdateCountProcess(final DALContext dalContext,
            final Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        // Holds the sum of routed counts after executeUpdate, -1 after executeQuery or
        // getMoreResults, and the clamped sum after execute.
        return statementStatus.getUpdateCount();
    }

    /**
     * 该方法不支持分表
     */
    private Object getGeneratedKeysProcess(final DALContext dalContext,
            final Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        // These are the keys stored by the last routed statement of executeUpdate or execute, or
        // null when keys were not requested.
        return statementStatus.getGeneratedKeys();
    }

    /**
     * Each addBatch is routed on its own. When the status reports batch mode, applyStatement
     * reuses the statement already open on each data source, so commands pile up on those
     * statements and they stay in the current set until executeBatch or clearBatch.
     */
    private Object addBatchProcess(final DALContext dalContext,
            final Invocation<Statement> invocation) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        Object[] params = getParams(statementStatus, invocation);
        String sql = getOriginalSQL(statementStatus, invocation);
        // For example, a route list of ["ds0", "insert into t_0 ..."] and ["ds1", "insert into t_1
        // ..."] gives two target addBatch calls, each with its rewritten SQL in place of the first
        // argument.
        List<String[]> sqlDsList = RoutingHelper.getTargetSqlDs(dalContext,
                statementStatus, sql, params);
        for (String[] sqlDs : sqlDsList) {
            String dsKey = sqlDs[0];
            String targetSql = sqlDs[1];
            Statement st = applyStatement(dalContext, invocation.getProxy(),
                    dsKey, targetSql);
            ReflectionUtils.invokeTarget(st, invocation.getMethod(),
                    replaceSqlArgs(invocation.getArgs(), targetSql));
        }
        closeTempResource(dalContext, invocation.getProxy());
        return null;
    }

    private Object executeQueryProcess(final DALContext dalContext,
            final Invocation<Statement> invocation,
            List<String[]> sqlDsList) throws Throwable {
        // The result set proxy starts with no target; each routed ResultSet is added under its
        // data source key so the proxy can read across them.
        ResultSet rs = ProxyFactory.getResultSetProxy(null, dalContext);
        DALResultSetStatus rsStatus = dalContext.getStatus(rs);
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        // Clearing the set first lets applyStatement reuse statements that the previous execution
        // marked as in use.
        statementStatus.getCurrentStatementSet().clear();
        rsStatus.setCreatorInvocation(invocation);
        for (String[] sqlDs : sqlDsList) {
            String dsKey = sqlDs[0];
            String targetSql = sqlDs[1];
            Statement st = applyStatement(dalContext, invocation.getProxy(),
                    dsKey, targetSql);
            dalContext
                    .getDalDataSource()
                    .getDalLog()
                    .debug("{} executeQuery on ds:{},sql:{}",
                            invocation.getProxy(), dsKey, targetSql);
            ResultSet myRs = (ResultSet) ReflectionUtils.invokeTarget(st,
                    invocation.getMethod(),
                    replaceSqlArgs(invocation.getArgs(), targetSql));
            rsStatus.addResource(dsKey, myRs);
        }
        // applyStatement may have adopted the temp statement, so whatever temp statement is still
        // left here went unused and is closed.
        closeTempResource(dalContext, invocation.getProxy());
        statementStatus.setUpdateCount(-1);
        statementStatus.setCurrentResultSet(rs);
        // The analyzer result moves from the statement to the result set and is cleared, so the
        // next execution does not see a stale one.
        rsStatus.setAnalyzerResult( statementStatus.getAnalyzerResult() );
        statementStatus.setAnalyzerResult(null);
        return rs;
    }

    private Object executeUpdateProcess(final DALContext dalContext,
            final Invocation<Statement> invocation,
            List<String[]> sqlDsList) throws Throwable {
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        statementStatus.getCurrentStatementSet().clear();
        // Counts from all routes are added up: 3 rows on ds0 and 2 on ds1 give 5.
        int total = 0;
        boolean isAutoGenerateKey = isAutoGeneratedKeys(statementStatus,
                invocation);
        for (String[] sqlDs : sqlDsList) {
            String dsKey = sqlDs[0];
            String targetSql = sqlDs[1];
            Statement st = applyStatement(dalContext, invocation.getProxy(),
                    dsKey, targetSql);
            dalContext
                    .getDalDataSource()
                    .getDalLog()
                    .debug("{} executeUpdate on ds:{},sql:{}",
                            invocation.getProxy(), dsKey, targetSql);
            total += (Integer) ReflectionUtils.invokeTarget(st,
                    invocation.getMethod(),
                    replaceSqlArgs(invocation.getArgs(), targetSql));
            // Keys are overwritten on each pass, so after the loop they belong to the last routed
            // statement.
            if (isAutoGenerateKey) {
                statementStatus.setGeneratedKeys(st.getGeneratedKeys());
            } else {
                statementStatus.setGeneratedKeys(null);
            }
        }
        closeTempResource(dalContext, invocation.getProxy());
        statementStatus.setUpdateCount(total);
        statementStatus.setCurrentResultSet(null);
        return total;
    }
    
    
    
    protected boolean isAutoGeneratedKeys(DALStatementStatus statementStatus,
            Invocation<Statement> invocation) {
        // One-argument overloads such as executeUpdate(String) never ask for keys.
        if (invocation.getArgs() == null || invocation.getArgs().length <= 1) {
            return false;
        }
        // Column-index or column-name arrays are not an Integer, so those overloads give false.
        if (Integer.valueOf(Statement.RETURN_GENERATED_KEYS).equals(invocation.getArgs()[1])) {
            return true;
        } else {
            return false;
        }
    }

    private Object executeProcess(final DALContext dalContext,
            final Invocation<Statement> invocation,
            List<String[]> sqlDsList) throws Throwable {
        boolean ret = false;
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        statementStatus.getCurrentStatementSet().clear();
        ResultSet rs = ProxyFactory.getResultSetProxy(null, dalContext);
        DALResultSetStatus rsStatus = dalContext.getStatus(rs);
        rsStatus.setCreatorInvocation(invocation);
        boolean isAutoGenerateKey = isAutoGeneratedKeys(statementStatus,
                invocation);
        // Starts at 0 so each routed update count can be added to it.
        statementStatus.setUpdateCount(0);
        for (String[] sqlDs : sqlDsList) {
            String dsKey = sqlDs[0];
            String targetSql = sqlDs[1];
            Statement st = applyStatement(dalContext, invocation.getProxy(),
                    dsKey, targetSql);
            dalContext
                    .getDalDataSource()
                    .getDalLog()
                    .debug("{} execute on ds:{},sql:{}", invocation.getProxy(),
                            dsKey, targetSql);
            boolean executeRet = (Boolean) ReflectionUtils.invokeTarget(st,
                    invocation.getMethod(),
                    replaceSqlArgs(invocation.getArgs(), targetSql));
            if (isAutoGenerateKey) {
                statementStatus.setGeneratedKeys(st.getGeneratedKeys());
            } else {
                statementStatus.setGeneratedKeys(null);
            }
            if (executeRet) {
                ret = true;
            }
            // A routed statement that produced a result set reports -1 here; only those contribute
            // a ResultSet to the merged proxy.
            int updateCount = st.getUpdateCount();
            if (updateCount == -1) {
                rsStatus.addResource(dsKey, st.getResultSet());
            }
            // The -1 of a query is added like any count: two updates of 3 and 4 give 7, while two
            // queries give -2.
            statementStatus.setUpdateCount(statementStatus.getUpdateCount()
                    + updateCount);
        }
        // A negative sum, such as -2 from two queries, is turned into the JDBC value -1.
        if (statementStatus.getUpdateCount() < 0) {
            statementStatus.setUpdateCount(-1);
        }
        rsStatus.setAnalyzerResult( statementStatus.getAnalyzerResult() );
        statementStatus.setAnalyzerResult(null);
        // The merged result set is exposed only when at least one routed execute returned true.
        statementStatus.setCurrentResultSet(ret ? rs : null);
        closeTempResource(dalContext, invocation.getProxy());
        return ret;
    }

    /**
     * 暂时不支持同时执行同一张分表上的多次不同的executeBatch，
     * 
     * @param dalContext
     * @param invocation
     * @return
     * @throws Throwable
     */
    private Object executeBatchProcess(final DALContext dalContext,
            final Invocation<Statement> invocation) throws Throwable {
        // The temp resources are closed before the batch runs. The batch then runs on each
        // statement collected by addBatch, and the row counts are joined in the set's iteration
        // order: [1, 1] from one statement and [1] from another give [1, 1, 1].
        closeTempResource(dalContext, invocation.getProxy());
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        List<Integer> result = new ArrayList<Integer>();
        for ( Object resource : statementStatus.getCurrentStatementSet()) {
            int[] affectedRowArrs = (int[]) ReflectionUtils.invokeTarget(
                    invocation, resource);
            for (int affectedRow : affectedRowArrs) {
                result.add(affectedRow);
            }
        }
        int[] affectedRowArrs = new int[result.size()];
        // Clearing the set ends the batch, so the next addBatch starts a new group of statements.
        statementStatus.getCurrentStatementSet().clear();
        for( int i=0;i<result.size();i++ ){
            affectedRowArrs[i]=result.get(i);
        }
        return affectedRowArrs;
    }

    /**
     * 子类覆盖
     * @param statementStatus
     * @param invocation
     * @return
     */
    protected String getOriginalSQL(DALStatementStatus statementStatus,
            Invocation<Statement> invocation) {
        // The SQL is taken from the first call argument, as in Statement.execute(String) and its
        // overloads.
        return (String) invocation.getArgs()[0];
    }

    /**
     * 子类覆盖
     * @param statementStatus
     * @param invocation
     * @return
     */
    protected Object[] getParams(DALStatementStatus statementStatus,
            Invocation<Statement> invocation) {
        // A plain Statement has no bound parameters, so routing gets null.
        return null;
    }

    protected Object processExecute(final DALContext dalContext,
            final Invocation<Statement> invocation) throws Throwable {
        if ("executeBatch".equals(invocation.getMethod().getName())) {
            return executeBatchProcess(dalContext, invocation);
        }
        DALStatementStatus statementStatus = dalContext.getStatus(invocation
                .getProxy());
        String sql = getOriginalSQL(statementStatus, invocation);
        Object[] params = getParams(statementStatus, invocation);
        // The route list is computed once and shared by the query, update and execute paths below.
        List<String[]> sqlDsList = RoutingHelper.getTargetSqlDs(dalContext,
                statementStatus, sql, params);
        Object ret = null;
        if ("executeQuery".equals(invocation.getMethod().getName())) {
            ret = executeQueryProcess(dalContext, invocation, sqlDsList);
        } else if ("executeUpdate".equals(invocation.getMethod().getName())) {
            ret = executeUpdateProcess(dalContext, invocation, sqlDsList);
        } else if ("execute".equals(invocation.getMethod().getName())) {
            ret = executeProcess(dalContext, invocation, sqlDsList);
        }
        return ret;
    }

    /**
     * @param dalContext
     * @param statementProxy
     * @param dsKey
     * @param sql
     * @throws Throwable 
     */
    protected Statement applyStatement(DALContext dalContext,
            Object statementProxy, String dsKey, String sql)
            throws Throwable {
        DALStatementStatus statementStatus = dalContext
                .getStatus(statementProxy);
        // The connection proxy that created this statement proxy gives RoutingHelper the physical
        // connection for dsKey.
        Object connectionProxy = statementStatus.getCreatorInvocation()
                .getProxy();
        Connection con = RoutingHelper.applyConnection(dalContext,
                connectionProxy, dsKey);
        Statement st = statementStatus.getTempResoure();
        // A temp statement on the same data source is adopted instead of opening another one;
        // tempRes2Using moves it out of the temp slot, so closeTempResource no longer closes it.
        if (st != null && statementStatus.getTempResourceDs().equals(dsKey)) {
            dalContext.getDalDataSource().getDalLog()
                    .debug("{} use temp statement:{} on ds:{}", statementProxy,
                            st, dsKey);
            statementStatus.getCurrentStatementSet().add(st);
            statementStatus.tempRes2Using();
            return st;
        }
        // Outside batch mode a statement already used in this execution is skipped, so two routes
        // to one data source each get their own statement.
        st = statementStatus.getFirstRes(dsKey);
        if (st != null) {
            if (statementStatus.isInBatch() ) {
                // 批处理时复用该ds上已有的statement
                statementStatus.getCurrentStatementSet().add(st);
                return st;
            }
            // 一个ds同一个sql必须用独立的statement
            if (!statementStatus.getCurrentStatementSet().contains(st)) {
                statementStatus.getCurrentStatementSet().add(st);
                return st;
            }
        }
        // A new physical statement is made by running the proxy's creator invocation again on the
        // routed connection, then it is registered under dsKey and marked as in use.
        st = (Statement) ReflectionUtils.invokeTarget(
                statementStatus.getCreatorInvocation(), con);
        // Calls recorded on the proxy earlier are applied so the new statement matches its
        // siblings.
        statementStatus.getInvocationRecorder().applyTarget(st);
        statementStatus.addResource(dsKey, st);
        statementStatus.getCurrentStatementSet().add(st);
        dalContext.getDalDataSource().getDalLog()
                .debug("{} create Statement:{} on ds:{}", statementProxy, st, dsKey);
        return st;
    }

    /**
     * 原函数调用时用，获取一个未使用的sattement
     * 
     * @param dalContext
     * @param statementProxy
     * @return
     * @throws Throwable
     */
    protected Statement applyTempStatement(DALContext dalContext,
            Object statementProxy) throws Throwable {
        DALStatementStatus statementStatus = dalContext
                .getStatus(statementProxy);
        Object connectionProxy = statementStatus.getCreatorInvocation()
                .getProxy();
        // No data source key is given here; the key stored with the statement is read back as the
        // connection status's first resource data source.
        Connection con = RoutingHelper.applyConnection(dalContext,
                connectionProxy, null);
        Statement st = (Statement) ReflectionUtils.invokeTarget(
                statementStatus.getCreatorInvocation(), con);
        statementStatus.getInvocationRecorder().applyTarget(st);
        DALConnectionStatus connectionStatus = dalContext
                .getStatus(connectionProxy);
        String dsKey = connectionStatus.getFirstResourceDs();
        // The true flag registers the statement as the temp resource, which applyStatement may
        // adopt and closeTempResource closes.
        statementStatus.addResource(dsKey, st, true);
        dalContext.getDalDataSource().getDalLog()
                .debug("{} create temp statement:{} on ds:{}", statementProxy, st, dsKey);
        return st;
    }

    /**
     * A copy of the arguments gets the rewritten SQL in slot 0 and keeps the rest, such as a
     * generated-keys flag, so the caller's array is left as it was. Null or empty arguments are
     * returned as they are.
     */
    protected Object[] replaceSqlArgs(Object[] args, String sql) {
        if (args != null && args.length > 0) {
            Object[] newArgs = new Object[args.length];
            System.arraycopy(args, 0, newArgs, 0, args.length);
            newArgs[0] = sql;
            return newArgs;
        } else {
            return args;
        }
    }

    /**
     * 如果有未使用的资源将之关闭。
     * 
     * @param dalContext
     * @param statementProxy
     * @throws SQLException
     */
    protected void closeTempResource(DALContext dalContext, Object statementProxy)
            throws SQLException {
        DALStatementStatus statementStatus = dalContext
                .getStatus(statementProxy);
        if (statementStatus.getTempResoure() != null) {
            dalContext
                    .getDalDataSource()
                    .getDalLog()
                    .debug("{} destory unused statement:{} on ds:{}",
                            statementProxy, statementStatus.getTempResoure(), statementStatus.getTempResourceDs());
            // The statement is closed before its entry is removed, so the status never drops an
            // open statement without closing it.
            statementStatus.getTempResoure().close();
            statementStatus.removeTempResource();
        }

        Object connectionProxy = statementStatus.getCreatorInvocation()
                .getProxy();
        DALConnectionStatus connectionStatus = dalContext
                .getStatus(connectionProxy);
        // The temp connection is handled the same way; when auto-commit is off it is rolled back
        // before closing so that no open work is left behind.
        Connection con = connectionStatus.getTempResoure();
        if (con != null) {
            if (!con.getAutoCommit()) {
                con.rollback();
            }
            con.close();
            dalContext
                    .getDalDataSource()
                    .getDalLog()
                    .debug("{} destory unused connection:{} on ds:{}",
                            connectionProxy, con, connectionStatus.getTempResourceDs());
            connectionStatus.removeTempResource();

        }
    }

}
