package com.calmeto.utils.jdbc.dal.support.separate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks one of several values in proportion to their weights.
 */
public class WeightMeta<T> {

	private final List<T> values = new ArrayList<T>();
	/** Running totals of the weights, in the order of values. */
	private final List<Integer> bounds = new ArrayList<Integer>();
	private int total;

	public static <T> WeightMeta<T> getInstance(Map<T, Integer> weights) {
		WeightMeta<T> meta = new WeightMeta<T>();
		for (Map.Entry<T, Integer> entry : weights.entrySet()) {
			if (entry.getValue() > 0) {
				meta.total += entry.getValue();
				meta.values.add(entry.getKey());
				meta.bounds.add(meta.total);
			}
		}
		return meta;
	}

	public T random() {
		if (total == 0) {
			return null;
		}
		int pick = ThreadLocalRandom.current().nextInt(total);
		for (int i = 0; i < bounds.size(); i++) {
			if (pick < bounds.get(i)) {
				return values.get(i);
			}
		}
		return null;
	}
}
