/*
 * Analyzes an INSERT ... VALUES statement. Values that isConstantExp or isConstantFunction accept
 * are recorded as EQUALS conditions on their columns, any other value goes to skipJdbcParam, and
 * the target Table comes from the statement's table. There is no WHERE clause to parse, and an
 * INSERT whose source is a subselect is rejected with SqlAnalyzerException.
 */
package com.calmeto.utils.jdbc.dal.analyzer.impl.statement;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SqlAnalyzerException;
import com.calmeto.utils.jdbc.dal.analyzer.SqlTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.impl.StatementAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;
import com.calmeto.utils.jdbc.dal.analyzer.sql.Table;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.SubSelect;

/**
 * @Description: Insert类型的analyzer。
 */
public class InsertStatementAnalyzer extends StatementAnalyzer<Insert> {

    @Override
    public SqlTypeEnum getSqlType() {
        return SqlTypeEnum.INSERT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calmeto.utils.jdbc.dal.analyzer.impl.StatementAnalyzer#processWhereCondition
     * (com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult,
     * net.sf.jsqlparser.statement.Statement)
     */
    @Override
    public void processWhereCondition(AnalyzerResult result, Insert statement) {
        // 不需要处理
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calmeto.utils.jdbc.dal.analyzer.impl.StatementAnalyzer#processOtherPartions
     * (com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult,
     * net.sf.jsqlparser.statement.Statement)
     */
    @Override
    public void processOtherPartions(AnalyzerResult result, Insert statement) {
        // This check runs before the ExpressionList cast below, so INSERT ... SELECT fails with a
        // readable SqlAnalyzerException instead of a ClassCastException.
        if (statement.getItemsList() instanceof SubSelect) {
            throw new SqlAnalyzerException("subSelect in insert statement is unsupported. sql: " + statement.toString());

        }
        // Without a column list no value can be paired with a column, so none is recorded.
        if (statement.getColumns() == null) {
            return;
        }
        // Names are collected in declaration order, so position i in the value list maps to
        // columnNameList.get(i).
        List<String> columnNameList = new ArrayList<String>();
        for (Column column : statement.getColumns()) {
            columnNameList.add(column.getColumnName());
        }
        // The cast expects a single VALUES list as the items list.
        ExpressionList exList = (ExpressionList) statement.getItemsList();
        List<Expression> expresses = exList.getExpressions();
        // Values pair with columns by position. For INSERT INTO t (a, b) VALUES (1, 2), index 0
        // records a = 1 and index 1 records b = 2, both through addValueCondition.
        for (int index = 0; index < expresses.size(); index++) {
            Expression express = expresses.get(index);
            // Constants, bound values (?) and constant functions become equality conditions; every
            // other value is passed to skipJdbcParam, which counts the ? inside it.
            if ((isConstantExp(express))
                    || (isConstantFunction(express))) {
                // The condition carries the value expression itself with the EQUALS operator,
                // keyed by the column name at the same index.
                SimpleExpression simpleExpression = createSimpleExpressionWithParameter(
                        OperatorTypeEnum.EQUALS, express);
                result.addValueCondition(columnNameList.get(index),
                        simpleExpression);
            } else {
                // A non-constant value such as a + 1 is not recorded as a condition; it is still
                // passed to skipJdbcParam so that it is not silently ignored.
                skipJdbcParam(express);
            }

        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calmeto.utils.jdbc.dal.analyzer.impl.StatementAnalyzer#getTableInfo(net
     * .sf.jsqlparser.statement.Statement)
     */
    @Override
    public Table getTableInfo(Insert statement) {
        // The name, alias and schema come directly from the insert target table.
        return new Table(statement.getTable().getName(), statement.getTable().getAlias(), statement.getTable().getSchemaName());
    }

}
