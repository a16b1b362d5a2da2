/*
 * Narrows a list of shards down to those that a query's conditions could reach, with each subclass
 * deciding how one shard's value range relates to one condition. getMatch copies the list, then
 * for each expression converts its parameters to the column's type and drops every shard that
 * checkRoutingType rejects. Expressions therefore combine as AND, and an empty expression list
 * returns all shards.
 */
package com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl;

import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;
import com.calmeto.utils.jdbc.dal.routing.config.ColumnType;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingType;
import com.calmeto.utils.jdbc.dal.routing.config.Shard;
import com.calmeto.utils.jdbc.dal.routing.config.utils.RoutingInfoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractRoutingType implements RoutingType {

	@Override
	public List<Shard> getMatch(List<Shard> shards, boolean isExtra, ColumnType columnType, Object[] jdbcParams, List<SimpleExpression> expressList) {
		// Removing from a copy leaves the caller's shard list untouched.
		List<Shard> result = new ArrayList<Shard>(shards);

		for (SimpleExpression expression : expressList) {
			Comparable<?>[] operatorParams = getExpressionParamterValue(expression, columnType, jdbcParams);
			Iterator<Shard> it = result.iterator();
			while (it.hasNext()) {
				Shard shard = it.next();
				// For example, a shard whose range fails the first expression is gone before the
				// second is checked, so it can never come back.
				if (!checkRoutingType(isExtra ? shard.getExtraValueRange() : shard.getValueRange(), operatorParams, expression.getOperatorType())) {
					it.remove();
				}
			}
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	protected abstract boolean checkRoutingType(Comparable[] shardRange, Comparable[] operatorParams, OperatorTypeEnum operatorType);
	
	/**
	 * No-op by default; only types that take configuration override it.
	 */
	@Override
	public void setParams(String[] params) {
	}

	/**
	 * Each parameter's value is resolved against jdbcParams and converted to the column type, so
	 * the comparisons that follow run on like types.
	 */
	Comparable<?>[] getExpressionParamterValue(SimpleExpression express, ColumnType columnType, Object[] jdbcParams) {
		Comparable<?>[] values = new Comparable<?>[express.getParamterList().size()];
		for (int i = 0; i < express.getParamterList().size(); i++) {
			values[i] = RoutingInfoUtils.convert2Target(express.getParamterList().get(i).getRealValue(jdbcParams), columnType);
		}
		return values;
	}
}
