/*
 * Holds the routing data built once for one SQL statement under one app: the routing rule, the
 * names of tables to route, and the expressions for the primary and extra sharding columns.
 * initSqlRoutingInfo fills it, and decision copies the expression lists before adding per-call
 * conditions.
 */
package com.calmeto.utils.jdbc.dal.routing;

import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingRule;

import java.util.ArrayList;
import java.util.List;

public class SqlRoutingInfo {
	
	RoutingRule routingRule;  //分区规则
	List<String> routingTables = new ArrayList<String>();  //需要执行处理的表名称
	List<SimpleExpression> routingExpressList = new ArrayList<SimpleExpression>();  //路由条件
	List<SimpleExpression> routingExtraExpressList = new ArrayList<SimpleExpression>(); //二级分区路由条件
	
	public RoutingRule getRoutingRule() {
		return routingRule;
	}
	public void setRoutingRule(RoutingRule routingRule) {
		this.routingRule = routingRule;
	}
	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes the cached
	 * entry shared by later calls.
	 */
	public List<String> getRoutingTables() {  
		return routingTables;
	}
	public List<SimpleExpression> getRoutingExpressList() {
		return routingExpressList;
	}
	public List<SimpleExpression> getRoutingExtraExpressList() {
		return routingExtraExpressList;
	}
	public void addRoutingTable(String tableName) {
		this.routingTables.add(tableName);
	}
	/**
	 * Null expressions are skipped, as are null lists in the addAll variants, so a statement with
	 * no condition on a column leaves the list unchanged.
	 */
	public void addExpression(SimpleExpression express) {
		if(express != null)
			this.routingExpressList.add(express);
	}
	public void addAllExpression(List<SimpleExpression> expressList) {
		if(expressList != null)
			this.routingExpressList.addAll(expressList);
	}
	public void addExtraExpression(SimpleExpression express) {
		if(express != null)
			this.routingExtraExpressList.add(express);
	}
	public void addAllExtraExpression(List<SimpleExpression> expressList) {
		if(expressList != null)
			this.routingExtraExpressList.addAll(expressList);
	}
		
}
