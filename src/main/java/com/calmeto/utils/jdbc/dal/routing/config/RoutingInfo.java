package com.calmeto.utils.jdbc.dal.routing.config;

import java.util.List;

/**
 * The routing XML of an app: its rules and which table uses which rule.
 */
public class RoutingInfo {

	private List<RoutingRule> routingRuleList;
	private List<RoutingConfig> routingConfigList;

	public List<RoutingRule> getRoutingRuleList() {
		return routingRuleList;
	}

	public void setRoutingRuleList(List<RoutingRule> routingRuleList) {
		this.routingRuleList = routingRuleList;
	}

	public List<RoutingConfig> getRoutingConfigList() {
		return routingConfigList;
	}

	public void setRoutingConfigList(List<RoutingConfig> routingConfigList) {
		this.routingConfigList = routingConfigList;
	}
}
