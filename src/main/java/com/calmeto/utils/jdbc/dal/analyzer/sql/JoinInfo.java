/*
 * Records, for a table to be joined, the condition expressions keyed by column name, with each
 * column holding its expressions in the order they were added. Column names are lower-cased on
 * both add and lookup, so differences in case in the SQL do not matter.
 */
package com.calmeto.utils.jdbc.dal.analyzer.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 类名: JoinInfo <br/>
 * 详述: 用做记录调用get方法返回时需要join查询的信息<br/>
 */
public class JoinInfo implements Serializable {

    private static final long serialVersionUID = -4618766321998203591L;
    private Table table;
    Map<String,List<SimpleExpression>> whereCondition;

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }
            
    /**
     * Returns null both before any condition is added and for a column that has none. For example,
     * addCondition("ID", e) makes getWhereCondition("id") return a list holding e.
     */
    public List<SimpleExpression> getWhereCondition(String columnName){
        if (whereCondition==null){
            return null;
        }
        
        return whereCondition.get(columnName.toLowerCase());
    }
    
    /**
     * 方法功能简述: 向join from表中加入一条连接查询信息
     * @param columnName 列名
     * @param express 查询条件
     */
    public void addCondition(String columnName,SimpleExpression express){
        if (whereCondition==null){
            whereCondition=new HashMap<String,List<SimpleExpression>>();
        }
        columnName=columnName.toLowerCase();
        List<SimpleExpression> columnExpressList=whereCondition.get(columnName);
        if (columnExpressList==null){
            columnExpressList=new ArrayList<SimpleExpression>();
            whereCondition.put(columnName, columnExpressList);
        }
        
        columnExpressList.add(express);
    }
}
