/*
 * Matches a shard that owns a list of values by running the single-value Equals check on each
 * value in turn.
 */
package com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl;

import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.routing.RoutingException;

public class In extends Equals {

	@SuppressWarnings("rawtypes")
	@Override
	protected boolean checkRoutingType(Comparable[] shardRange, Comparable[] operatorParams, OperatorTypeEnum operatorType) {
		for (Comparable value : shardRange) {
			// Wraps each value as a one-element range; for values {1, 3, 5} and EQUALS 3, the
			// second value matches and the shard is kept.
			if (super.checkRoutingType(new Comparable[] { value }, operatorParams, operatorType)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void validShardRange(Comparable<?>[] shardRange) {
		if (shardRange.length < 1) {
			throw new RoutingException("In type value range at least one args");
		}
	}
}
