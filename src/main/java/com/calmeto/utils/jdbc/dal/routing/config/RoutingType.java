/*
 * Contract for a routing strategy; getMatch filters a shard list using expressions and JDBC
 * parameters, and RoutingAnalyzer passes isExtra true for the extra-column pass.
 */
package com.calmeto.utils.jdbc.dal.routing.config;

import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;

import java.util.List;

public interface RoutingType {

	public List<Shard> getMatch(List<Shard> shards, boolean isExtra, ColumnType columnType, 
			Object[] jdbcParams, List<SimpleExpression> expressList);
	
	public void validShardRange(Comparable<?>[] valueRange);
	
	public void setParams(String[] params);	
	
}
