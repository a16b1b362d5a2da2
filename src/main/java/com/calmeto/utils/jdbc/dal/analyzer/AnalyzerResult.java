/*
 * Holds what an analyzer learned from one SQL text: the statement type, a table, WHERE expressions
 * grouped by column, assigned column values, join data keyed by table alias, the dialect used and
 * the parsed statement object. Column names and aliases are upper-cased both when added and when
 * looked up, so keys match regardless of case. Each map is null until its first add, and the
 * getters return null until then. Choosing SELECT through setSqlType also attaches a fresh
 * QueryInfo.
 */
package com.calmeto.utils.jdbc.dal.analyzer;

import com.calmeto.utils.jdbc.dal.analyzer.sql.JoinInfo;
import com.calmeto.utils.jdbc.dal.analyzer.sql.QueryInfo;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;
import com.calmeto.utils.jdbc.dal.analyzer.sql.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * sql解析结果
 */
public class AnalyzerResult {
	/**
	 * 是否解析成功
	 */
	boolean analyzerSuccess =false;
	/**
	 * sql类型
	 */
	SqlTypeEnum sqlType=null;
	/**
	 * insert,update,delete 操作的表
	 */
	Table table;
	/**
	 * where条件
	 */
	Map<String,List<SimpleExpression>> whereCondition;
	/**
	 * update|insert 操作的列值
	 */
	Map<String,SimpleExpression> valueCondition;
	/**
	 * select 的去重与聚集信息
	 */
	QueryInfo queryInfo;
	/**
	 * 表关联条件
	 */
	Map<String,JoinInfo> joinInfos;
	/**
	 * 数据库方言
	 */
	SqlDialect sqlDialect;
	
	/**
	 * 解析出来的具体Statement对象
	 */
	Object satementInfo;

	/**
	 * 被解析的sql
	 */
	private String sql;

	public QueryInfo getQueryInfo() {
		return queryInfo;
	}

	public void setQueryInfo(QueryInfo queryInfo) {
		this.queryInfo = queryInfo;
	}

	public SqlTypeEnum getSqlType() {
		return sqlType;
	}

	/**
	 * Setting SELECT replaces queryInfo with a new empty QueryInfo, so a QueryInfo given to
	 * setQueryInfo before this call is lost. Set the type first; other types leave queryInfo
	 * alone.
	 */
	public void setSqlType(SqlTypeEnum sqlType) {
		this.sqlType = sqlType;
		if(SqlTypeEnum.SELECT.equals(sqlType)){
			this.queryInfo=new QueryInfo();
		}
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * Returns the expressions added for the column in the order they were added. Returns null when
	 * no condition was ever added, or when none exists for that column.
	 */
	public List<SimpleExpression> getWhereCondition(String columnName) {
		if(this.whereCondition==null){
			return null;
		}
		return this.whereCondition.get(columnName.toUpperCase());
	}

	public void addCondition(String columnName,SimpleExpression express) {
		if(whereCondition==null){
			 whereCondition=new HashMap<String,List<SimpleExpression>>();
		}
		
		// Upper-casing makes the key ignore case: addCondition("id", e1) followed by
		// addCondition("Id", e2) leaves one list under "ID" holding e1 then e2.
		String upperName=columnName.toUpperCase();
		List<SimpleExpression> columnExpressList= whereCondition.get(upperName);
		if(columnExpressList==null){
			columnExpressList=new ArrayList<SimpleExpression>();
			whereCondition.put(upperName, columnExpressList);
		}
		columnExpressList.add(express);
	}
	public SimpleExpression getValueCondition(String columnName) {
		if(this.valueCondition==null){
			return null;
		}
		return this.valueCondition.get(columnName.toUpperCase());
	}

	/**
	 * Unlike addCondition, only one value is kept per column: a second call for the same column,
	 * in any letter case, replaces the first.
	 */
	public void addValueCondition(String columnName,SimpleExpression express) {
		if(valueCondition==null){
			valueCondition=new HashMap<String,SimpleExpression>();
		}
		valueCondition.put(columnName.toUpperCase(), express);
	}
	/**
	 * @return the analyzerSuccess
	 */
	public boolean isAnalyzerSuccess() {
		return analyzerSuccess;
	}
	/**
	 * @param analyzerSuccess the analyzerSuccess to set
	 */
	public void setAnalyzerSuccess(boolean analyzerSuccess) {
		this.analyzerSuccess = analyzerSuccess;
	}

	
	/**
	 * 获取表关联条件
	 * @return 表关联条件
	 */
	public Collection<JoinInfo> getJoinInfos(){
		// Returns null, not an empty collection, when no join was ever added.
		if(joinInfos==null){
			return null;
		}
		// HashMap.values() is a live view, so joins added later show up in it, and iteration order
		// is not the order of adding.
		return this.joinInfos.values();
	}
	public JoinInfo getJoinInfo(String tableAlias){
		// A null alias is answered with null before the upper-casing below can be reached.
		if(tableAlias==null){
			return null;
		}
		if(joinInfos==null){
			return null;
		}
		return this.joinInfos.get(tableAlias.toUpperCase());
	}

	public void addJoinInfo(String tableAlias, JoinInfo joinInfo) {
		if(joinInfos==null){
			joinInfos=new HashMap<String,JoinInfo>();
		}
		joinInfos.put(tableAlias.toUpperCase(), joinInfo);
	}

	/**
	 * @return the sqlDialect
	 */
	public SqlDialect getSqlDialect() {
		return sqlDialect;
	}

	/**
	 * @param sqlDialect the sqlDialect to set
	 */
	public void setSqlDialect(SqlDialect sqlDialect) {
		this.sqlDialect = sqlDialect;
	}
	/**
	 * @return the satementInfo
	 */
	public Object getSatementInfo() {
		return satementInfo;
	}

	/**
	 * @param satementInfo the satementInfo to set
	 */
	public void setSatementInfo(Object satementInfo) {
		this.satementInfo = satementInfo;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

}
