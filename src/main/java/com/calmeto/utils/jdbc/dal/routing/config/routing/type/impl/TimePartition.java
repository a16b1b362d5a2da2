package com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl;

import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;
import com.calmeto.utils.jdbc.dal.routing.config.ColumnType;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingType;
import com.calmeto.utils.jdbc.dal.routing.config.Shard;

import java.util.List;

/**
 * Implements RoutingType directly rather than through AbstractRoutingType, so none of the
 * expression filtering applies; its range validation and parameter setup accept any input without
 * checks.
 */
public class TimePartition implements RoutingType {

	@Override
	public List<Shard> getMatch(List<Shard> shards, boolean isExtra,  ColumnType columnType, Object[] jdbcParams, final List<SimpleExpression> expressList) {
		return null;
	}

	@Override
	public void validShardRange(Comparable<?>[] shardRange) {
	}

	@Override
	public void setParams(String[] params) {
	}

}
