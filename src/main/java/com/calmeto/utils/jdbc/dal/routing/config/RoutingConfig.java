/*
 * Configuration entry pairing a table that needs routing with the identifier of its routing rule,
 * exposed only through getters and setters.
 */
package com.calmeto.utils.jdbc.dal.routing.config;

/* DAL路由配置对象
 */
public class RoutingConfig {
	
	private String tableName;  //需要路由的表名
	private String routingRuleId;
	
	public String getRoutingRuleId() {
		return routingRuleId;
	}
	public void setRoutingRuleId(String routingRuleId) {
		this.routingRuleId = routingRuleId;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	
}
