package com.calmeto.utils.jdbc.dal.routing.config.routing.type.impl;

import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.routing.RoutingException;

public class MOD extends Equals {
	
	/**
	 * Divisor used until setParams replaces it.
	 */
	private int mod = 10;

	@SuppressWarnings("all")
	@Override
	protected boolean checkRoutingType(Comparable[] shardRange, Comparable[] operatorParams, OperatorTypeEnum operatorType) {
		// A shard with no value matches nothing.
		if (shardRange.length == 0) {
			return false;
		}
		// the shard value is the expected remainder of the parameter's hash code
		Comparable value = shardRange[0];
		switch (operatorType) {
		case EQUALS: {
			// The shard value is parsed from its text. With mod 10, an Integer 1234 has hash code
			// 1234, which leaves remainder 4 and matches shard "4".
			if (Math.abs(operatorParams[0].hashCode()) % mod == Integer.parseInt(value.toString())) {
				return true;
			} else {
				return false;
			}
		}
		case NOT_EQUALS: {
			// a shard holds every value with its remainder, so one value left out excludes none
			return true;
		}
		// IN, BETWEEN and comparisons throw rather than match.
		default: {
			throw new RoutingException(String.format("unSupport operator:%s", operatorType));
		}
		}
	}

	@Override
	public void validShardRange(Comparable<?>[] shardRange) {
		if (shardRange.length < 1) {
			throw new RoutingException("In type value range at least one args");
		}
	}

	@Override
	public void setParams(String[] params) {
		// params[0] must parse as an int, or NumberFormatException is thrown.
		mod = Integer.parseInt(params[0]);
	}
}
