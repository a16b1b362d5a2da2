/*
 * Matches shards that own an inclusive interval [shardRange[0], shardRange[1]] against one
 * condition, keeping a shard whenever some value in its interval could satisfy that condition.
 */
package com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl;

import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.routing.RoutingException;

public class Between extends AbstractRoutingType {

	@SuppressWarnings("all")
	@Override
	protected boolean checkRoutingType(Comparable[] shardRange, Comparable[] operatorParams, OperatorTypeEnum operatorType) {
		switch (operatorType) {
		case EQUALS: {
			// Range [100, 199] with value 150 matches; value 200 does not.
			if (shardRange[0].compareTo(operatorParams[0]) <= 0 && shardRange[1].compareTo(operatorParams[0]) >= 0) {
				return true;
			} else {
				return false;
			}
		}
		case NOT_EQUALS: {
			if (shardRange[1].compareTo(operatorParams[0]) < 0 && shardRange[0].compareTo(operatorParams[0]) >= 0) {
				return false;
			} else {
				return true;
			}
		}
		case GREATER_THAN: {
			// A shard is kept if its upper bound exceeds the value; with range [100, 199], "> 199"
			// excludes it and "> 198" keeps it.
			if (shardRange[1].compareTo(operatorParams[0]) > 0) {
				return true;
			} else {
				return false;
			}
		}
		case GREATER_THAN_EQUALS: {
			if (shardRange[1].compareTo(operatorParams[0]) >= 0) {
				return true;
			} else {
				return false;
			}
		}
		case MINOR_THAN: {
			// A shard is kept if its lower bound is below the value, so some value in the range
			// can be smaller.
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
				// One listed value inside the interval is enough to keep the shard.
				if (shardRange[0].compareTo(operatorParams[i]) <= 0 && shardRange[1].compareTo(operatorParams[i]) >= 0) {
					return true;
				}
			}
			return false;
		}
		case BETWEEN: {
			// Interval overlap: with range [100, 199], BETWEEN 180 AND 250 matches because 100 <=
			// 250 and 199 >= 180.
			if (shardRange[0].compareTo(operatorParams[1]) <= 0 && shardRange[1].compareTo(operatorParams[0]) >= 0) {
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
		// Exactly a lower and an upper bound are required.
		if (shardRange.length != 2) {
			throw new RoutingException("BETWEEN type value range length should be 2");
		}
	}
}
