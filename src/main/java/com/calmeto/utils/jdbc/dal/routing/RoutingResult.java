package com.calmeto.utils.jdbc.dal.routing;

import com.calmeto.utils.jdbc.dal.routing.config.Shard;

import java.util.List;

/**
 * The shards a statement runs on, and the sharded tables it names.
 */
public class RoutingResult {

	private List<Shard> shards;
	private List<String> shardTables;

	public List<Shard> getShards() {
		return shards;
	}

	public void setShards(List<Shard> shards) {
		this.shards = shards;
	}

	public List<String> getShardTables() {
		return shardTables;
	}

	public void setShardTables(List<String> shardTables) {
		this.shardTables = shardTables;
	}
}
