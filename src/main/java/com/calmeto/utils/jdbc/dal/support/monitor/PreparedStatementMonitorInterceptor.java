/*
 * Extends statement monitoring to prepared statements. The SQL comes from the call's argument when
 * there is one, and otherwise from the text recorded in the statement's status. When the
 * per-application trace flag is on, the bound parameters are appended to the logged SQL.
 */
package com.calmeto.utils.jdbc.dal.support.monitor;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.config.ConfigurationUtils;
import com.calmeto.utils.jdbc.dal.ex.DALPrepardStatementStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;

import java.sql.Statement;
import java.text.SimpleDateFormat;

/**
 * PreparedStatement执行拦截器
 */
public class PreparedStatementMonitorInterceptor extends StatementMonitorInterceptor {
    @Override
    protected String getOriginalSql(DALContext dalContext, Invocation<Statement> invocation) {
        // PreparedStatement.execute() and similar methods take no arguments, so the prepared text
        // stored in the status is used instead.
        if (invocation.getArgs() != null && invocation.getArgs().length > 0) {
            return super.getOriginalSql(dalContext, invocation);
        }
        DALPrepardStatementStatus statement = dalContext.getStatus(invocation.getProxy());
        return statement.getPreparedSQL();
    }

    @Override
    protected String getPrintSql(DALContext dalContext, Invocation<Statement> invocation) {
        String originalSql = getOriginalSql(dalContext, invocation);
        // Parameter tracing stays off unless it is enabled for the application.
        Boolean traceArgs = ConfigurationUtils.getWithDefaultVal(dalContext.getDalDataSource().getAppId(), TRACE_PREPAREDSTATEMENT_ARGS, false);
        if (!traceArgs) {
            return originalSql;
        }
        DALPrepardStatementStatus statement = dalContext.getStatus(invocation.getProxy());
        Object[] params = statement.getPreparedParamters();

        if (params == null || params.length <= 0) {
            return originalSql;
        }
        // Example: "select * from t where id=? and name=?" with params {5, null} becomes "select *
        // from t where id=? and name=?, params:[5,NULL]".
        StringBuilder dumpSql = new StringBuilder(originalSql);
        dumpSql.append(", params:[");

        if (params != null) {
            for (Object obj : params) {
                dumpSql.append(formatParameterObject(obj));
                dumpSql.append(",");
            }
            // Drops the trailing comma; params is non-empty here, so at least one comma was
            // appended.
            dumpSql.setLength(dumpSql.length() - 1);
            dumpSql.append("]");
        }

        return dumpSql.toString();
    }

    /**
     * 格式化输出参数字符串
     *
     * @param object 参数对象
     * @return null返回NULL，字符串返回原字符串，日期按格式输出，布尔返回true/false，其他返回toString()
     */
    protected String formatParameterObject(Object object) {
        if (object == null) {
            return "NULL";
        } else if (object instanceof java.lang.String) {
            return object.toString();
        } else if (object instanceof java.sql.Time) {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads; the default time zone applies.
            return new SimpleDateFormat("HH:mm:ss").format(object);
        } else if (object instanceof java.sql.Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(object);
        } else if (object instanceof java.util.Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(object);
        } else if (object instanceof Boolean) {
            return ((Boolean) object).booleanValue() ? "true" : "false";
        } else {
            return object.toString();
        }
    }
}
