/*
 * Holds one sharding rule as plain fields: an id, a primary column with its type and routing type,
 * an optional second column with its own type and routing type, and the shards the rule can pick
 * from.
 */
package com.calmeto.utils.jdbc.dal.routing.config;

import java.util.List;

/**
 * A sharding rule: the column (and optional extra column) whose values pick the shards, and how.
 */
public class RoutingRule {

	private String id;
	private String columnName;
	private ColumnType columnType;
	private RoutingType routingType;
	/**
	 * The three extra-column fields stand apart from the primary ones and can each be left unset;
	 * nothing here checks that they are set together.
	 */
	private String extraColumnName;
	private ColumnType extraColumnType;
	private RoutingType extraRoutingType;
	/**
	 * The setter stores the list reference as given, so later changes the caller makes to that
	 * list show through getShardList.
	 */
	private List<Shard> shardList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public ColumnType getColumnType() {
		return columnType;
	}

	public void setColumnType(ColumnType columnType) {
		this.columnType = columnType;
	}

	public RoutingType getRoutingType() {
		return routingType;
	}

	public void setRoutingType(RoutingType routingType) {
		this.routingType = routingType;
	}

	public String getExtraColumnName() {
		return extraColumnName;
	}

	public void setExtraColumnName(String extraColumnName) {
		this.extraColumnName = extraColumnName;
	}

	public ColumnType getExtraColumnType() {
		return extraColumnType;
	}

	public void setExtraColumnType(ColumnType extraColumnType) {
		this.extraColumnType = extraColumnType;
	}

	public RoutingType getExtraRoutingType() {
		return extraRoutingType;
	}

	public void setExtraRoutingType(RoutingType extraRoutingType) {
		this.extraRoutingType = extraRoutingType;
	}

	public List<Shard> getShardList() {
		return shardList;
	}

	public void setShardList(List<Shard> shardList) {
		this.shardList = shardList;
	}
}
