/*
 * Analyzes a SELECT whose body is a single PlainSelect. The WHERE clause goes to
 * doParseWhereClause. processOtherPartions fills the result's query info from the select list,
 * joins, GROUP BY and ORDER BY, in that order. getTableInfo takes the table from the FROM item and
 * throws SqlAnalyzerException for any FROM item that is not a plain table. Every method casts the
 * body to PlainSelect, so a body of any other kind fails with ClassCastException.
 */
package com.calmeto.utils.jdbc.dal.analyzer.impl.statement;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SqlAnalyzerException;
import com.calmeto.utils.jdbc.dal.analyzer.SqlTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.impl.StatementAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.sql.ExpressContentTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.JoinInfo;
import com.calmeto.utils.jdbc.dal.analyzer.sql.OrderByColumn;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SelectColumn;

import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;

public class SelectStatementAnalyzer extends StatementAnalyzer<Select> {

    @Override
    public SqlTypeEnum getSqlType() {
        return SqlTypeEnum.SELECT;
    }

    @Override
    public void processWhereCondition(AnalyzerResult result, Select statement) {
        PlainSelect body = (PlainSelect) statement.getSelectBody();
        doParseWhereClause(body.getWhere(), result);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calmeto.utils.jdbc.dal.analyzer.impl.StatementAnalyzer#
     * processOtherPartions(com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult,
     * net.sf.jsqlparser.statement.Statement)
     */
    @Override
    public void processOtherPartions(AnalyzerResult result, Select statement) {
        // The four steps read separate clauses, but the select-list step also sets the
        // hasAggregateFunction flag on the query info.
        PlainSelect body = (PlainSelect) statement.getSelectBody();
        processColumnInfo(body, result);
        processJoinInfo(body, result);
        processGroupByInfo(body, result);
        processOrderByInfo(body, result);
    }

    /**
     * group by处理
     * 
     */
    @SuppressWarnings("unchecked")
    private void processGroupByInfo(PlainSelect body, AnalyzerResult result) {
        // The raw list is treated as Column, so each GROUP BY item must be a plain column; any
        // other expression fails when the loop assigns it. A query without GROUP BY gives null and
        // adds nothing.
        List<Column> columns = (List) body.getGroupByColumnReferences();
        if (columns != null) {
            for (Column column : columns) {
                // GROUP BY columns reuse getByColumn, so each is stored as a SelectColumn holding
                // the column name and its table prefix.
                result.getQueryInfo().addGroupByColumn(getByColumn(column));
            }
        }
    }

    /**
     * 
     * 处理order by 语句
     */
    @SuppressWarnings("unchecked")
    private void processOrderByInfo(PlainSelect body, AnalyzerResult result) {
        // A query without ORDER BY gives null here, and no order column is added.
        List<OrderByElement> orderBy = body.getOrderByElements();
        if (orderBy != null) {
            for (OrderByElement item : orderBy) {
                // Each ORDER BY item must be a plain column; ORDER BY 1 or ORDER BY UPPER(name)
                // fails this cast.
                Column column = (Column) item.getExpression();
                OrderByColumn orderByColumn = new OrderByColumn();
                orderByColumn.setColumnName(column.getColumnName());
                // The prefix is the qualifier as written; ORDER BY u.name DESC gives column name
                // name, prefix u and asc false.
                orderByColumn.setColumnPrefix(column.getTable().getName());
                orderByColumn.setContentType(ExpressContentTypeEnum.COLUMN);
                orderByColumn.setAsc(item.isAsc());
                result.getQueryInfo().addOrderByColumn(orderByColumn);
            }
        }
    }

    /**
     * column to simple column
     * 
     * @param column
     * @return
     */
    private SelectColumn getByColumn(Column column) {
        // Only the name and qualifier are kept; for u.id the result is column id, prefix u,
        // content type COLUMN.
        SelectColumn selectColumn = new SelectColumn();
        selectColumn.setColumnName(column.getColumnName());
        selectColumn.setColumnPrefix(column.getTable().getName());
        selectColumn.setContentType(ExpressContentTypeEnum.COLUMN);
        return selectColumn;
    }

    /**
     * function to simple column
     * 
     * @param function
     * @return
     */
    private SelectColumn getByFunction(Function function) {
        // The arguments are dropped and only the function name and DISTINCT flag are kept, so
        // COUNT(DISTINCT id) becomes function COUNT with distinct true.
        SelectColumn selectColumn = new SelectColumn();
        selectColumn.setContentType(ExpressContentTypeEnum.FUNCTION);
        selectColumn.setFunction(function.getName());
        if (function.isDistinct())
            selectColumn.setDistinct(true);
        return selectColumn;
    }

    /**
     * select column info
     * 
     * @param body
     * @param result
     */
    @SuppressWarnings("unchecked")
    private void processColumnInfo(PlainSelect body, AnalyzerResult result) {
        // Exactly one SelectColumn is added for each select item, in select-list order.
        for (SelectItem item : (List<SelectItem>) body.getSelectItems()) {
            SelectColumn selectColumn = null;
            if (item instanceof SelectExpressionItem) {
                SelectExpressionItem selectExpression = (SelectExpressionItem) item;
                Expression express = selectExpression.getExpression();
                // Every expression item is passed to skipJdbcParam before it is classified,
                // whatever its kind.
                skipJdbcParam(express);
                if (express instanceof Function) {
                    // 函数
                    selectColumn = getByFunction((Function) express);
                    // 判断是否聚合函数
                    if (isAggregateFunction(selectColumn.getFunction())) {
                        result.getQueryInfo().setHasAggregateFunction(true);
                    }
                } else if (express instanceof Column) {
                    // 属性
                    selectColumn = getByColumn((Column) express);
                } else if (isConstantExp(express)) {
                    // 常量
                    selectColumn = new SelectColumn();
                    selectColumn.setContentType(ExpressContentTypeEnum.CONSTANT);
                } else {
                    // 表达式
                    selectColumn = new SelectColumn();
                    selectColumn.setContentType(ExpressContentTypeEnum.EXPRESSION);
                }
                if (selectExpression.getAlias() != null) {
                    selectColumn.setAlias(selectExpression.getAlias());
                } else {
                    // Without an AS alias, the expression's SQL text becomes the alias; for
                    // example, u.name stays u.name.
                    selectColumn.setAlias(express.toString());
                }
            } else if (item instanceof AllColumns || item instanceof AllTableColumns) {
                // 通配符
                selectColumn = new SelectColumn();
                selectColumn.setAllColumns(true);
            }
            // An item of any other SelectItem type leaves selectColumn null, and that null is what
            // gets added.
            result.getQueryInfo().addSelectColumn(selectColumn);
        }

    }

    /**
     * Only these five names count as aggregates; for example, GROUP_CONCAT returns false.
     */
    private boolean isAggregateFunction(String functionName) {
        String[] functionList = { "COUNT", "SUM", "AVG", "MAX", "MIN" };
        functionName = functionName.toUpperCase();
        for (String fun : functionList) {
            if (fun.equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析表连接信息。
     * 
     * @param body
     * @param result
     */
    @SuppressWarnings("unchecked")
    private void processJoinInfo(PlainSelect body, AnalyzerResult result) {
        // A query that reads only its FROM table gets null here and records no join.
        List<Join> joins = body.getJoins();
        if (joins != null) {
            for (Join join : joins) {
                // Every joined item must be a plain table; a subselect on the right side fails
                // this cast. Only the table is recorded here, not the ON condition, whose ? are
                // counted.
                skipJdbcParam(join.getOnExpression());
                // Each right-hand join item must be a plain table; a subselect on the right fails
                // this cast. The ON condition is only passed to skipJdbcParam and is not recorded.
                net.sf.jsqlparser.schema.Table t = (net.sf.jsqlparser.schema.Table) join
                        .getRightItem();
                JoinInfo joinInfo = new JoinInfo();
                joinInfo.setTable(new com.calmeto.utils.jdbc.dal.analyzer.sql.Table(t.getName(), t
                        .getAlias(), t.getSchemaName()));
                // A join is keyed by its alias when one is present, otherwise by table name; JOIN
                // orders o is keyed o, and JOIN orders is keyed orders.
                result.addJoinInfo(t.getAlias() == null ? t.getName() : t.getAlias(), joinInfo);
            }
        }
    }

    @Override
    public com.calmeto.utils.jdbc.dal.analyzer.sql.Table getTableInfo(Select statement) {
        PlainSelect body = (PlainSelect) statement.getSelectBody();
        // The FROM item's type decides the outcome: a plain table is returned, and each other kind
        // throws with its own message.
        FromItem item = body.getFromItem();
        if (item instanceof net.sf.jsqlparser.schema.Table) {
            net.sf.jsqlparser.schema.Table t = (net.sf.jsqlparser.schema.Table) item;
            return new com.calmeto.utils.jdbc.dal.analyzer.sql.Table(t.getName(), t.getAlias(), t
                    .getSchemaName());
        } else if (item instanceof SubSelect) {
            throw new SqlAnalyzerException(
                    "subSelect in select statement is unsupported. sql: " + statement.toString());
        } else if (item instanceof SubJoin) {
            throw new SqlAnalyzerException(
                    "join in select statement is unsupported. sql: " + statement.toString());
        }
        // Any other FROM item ends here, and so does a SELECT with no FROM, whose null item
        // matches no instanceof test.
        throw new SqlAnalyzerException("select statement is unsupported. sql: " + statement.toString());
    }

}
