/*
 * Collects the select, group-by and order-by columns gathered for a query, plus whether it uses an
 * aggregate function. Each list stays null until its first add. Adding the first group-by or
 * order-by column sets the matching flag to true, so through these adders a true flag means a
 * non-null list. The aggregate flag changes only through its setter or by code in the same
 * package, since the fields without modifiers are package-visible.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryInfo implements Serializable {
    private static final long serialVersionUID = -4808198936891393104L;
    boolean hasGroupBy=false;
    private List<SelectColumn> groupByColumns;//当hasGroupBy= true时，存储group by后指定的列名
    boolean hasOrderBy=false;
    private List<OrderByColumn> orderByColumns;//当hasOrderBy= true时，存储order by后指定的列名
    boolean hasAggregateFunction;
    List<SelectColumn> selectColumns=null;
    public boolean isHasGroupBy() {
        return hasGroupBy;
    }
    public List<SelectColumn> getGroupByColumns() {
        return groupByColumns;
    }
    /**
     * The flag is set once, when the list is created. Columns keep the order in which they were
     * added, and duplicates are not filtered.
     */
    public void addGroupByColumn(SelectColumn groupByColumn) {
        if (groupByColumns==null){
            groupByColumns=new ArrayList<SelectColumn>();
            hasGroupBy=true;
        }
        this.groupByColumns.add(groupByColumn);
    }
    public List<SelectColumn> getSelectColumns() {
        return selectColumns;
    }
    public void addSelectColumn(SelectColumn selectColumn) {
        if (selectColumns==null){
            selectColumns=new ArrayList<SelectColumn>();
        }
        this.selectColumns.add(selectColumn);
    }
    public boolean isHasOrderBy() {
        return hasOrderBy;
    }
    public List<OrderByColumn> getOrderByColumns() {
        return orderByColumns;
    }
    public void addOrderByColumn(OrderByColumn orderByColumn) {
        if (orderByColumns==null){
            orderByColumns=new ArrayList<OrderByColumn>();
            hasOrderBy=true;
        }
        this.orderByColumns.add(orderByColumn);
    }
    public boolean isHasAggregateFunction() {
        return hasAggregateFunction;
    }
    public void setHasAggregateFunction(boolean hasAggregateFunction) {
        this.hasAggregateFunction = hasAggregateFunction;
    }

}
