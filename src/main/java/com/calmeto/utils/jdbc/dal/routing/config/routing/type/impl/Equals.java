/*
 * Matches a shard that owns a single value, in shardRange[0], against one condition by testing
 * whether that value itself satisfies the condition.
 */
package com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl;

import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.routing.RoutingException;

public class Equals extends AbstractRoutingType {

	@SuppressWarnings("all")
	@Override
	protected boolean checkRoutingType(Comparable[] shardRange, Comparable[] operatorParams, OperatorTypeEnum operatorType) {
		switch (operatorType) {
		case EQUALS: {
			// Uses equals rather than compareTo, so the shard value and the converted parameter
			// must also be equal as objects.
			return shardRange[0].equals(operatorParams[0]);
		}
		case NOT_EQUALS: {
			return !shardRange[0].equals(operatorParams[0]);
		}
		case GREATER_THAN: {
			// The shard value plays the column: with shard value 7, "> 5" keeps it and "> 7" drops
			// it.
			if (shardRange[0].compareTo(operatorParams[0]) > 0) {
				return true;
			} else {
				return false;
			}
		}
		case GREATER_THAN_EQUALS: {
			if (shardRange[0].compareTo(operatorParams[0]) >= 0) {
				return true;
			} else {
				return false;
			}
		}
		case MINOR_THAN: {
			if (shardRange[0].compareTo(operatorParams[0]) < 0) {
				return true;
			} else {
				return false;
			}
		}
		case MINOR_THAN_EQUALS: {
			if (shardRange[0].compareTo(operatorParams[0]) <= 0) {
				return true;
			} else {
				return false;
			}
		}
		case IN: {
			for (int i = 0; i < operatorParams.length; i++) {
				// The shard is kept as soon as any listed value equals its value.
				if (shardRange[0].equals(operatorParams[i])) {
					return true;
				}
			}
			return false;
		}
		case BETWEEN: {
			// Both bounds are inclusive: shard value 10 matches BETWEEN 10 AND 20.
			if (shardRange[0].compareTo(operatorParams[0]) >= 0 && shardRange[0].compareTo(operatorParams[1]) <= 0) {
				return true;
			} else {
				return false;
			}
		}
		default: {
			throw new RoutingException(String.format("unSupport operator:%s", operatorType));
		}
		}
	}

	@Override
	public void validShardRange(Comparable<?>[] shardRange) {
		if (shardRange.length != 1) {
			throw new RoutingException("EQUALS type value range length should be 1.");
		}
	}
}
