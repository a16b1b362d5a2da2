package com.calmeto.utils.jdbc.dal;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one logical connection: the status of every proxy made for it, keyed by proxy identity.
 */
public class DALContext {

	private final DALDataSource dalDataSource;

	private final Map<Object, DALStatus<?>> statusMap = Collections
			.synchronizedMap(new IdentityHashMap<Object, DALStatus<?>>());

	public DALContext(DALDataSource dalDataSource) {
		this.dalDataSource = dalDataSource;
	}

	public DALDataSource getDalDataSource() {
		return dalDataSource;
	}

	@SuppressWarnings("unchecked")
	public <S extends DALStatus<?>> S getStatus(Object proxy) {
		return (S) statusMap.get(proxy);
	}

	void putStatus(Object proxy, DALStatus<?> status) {
		statusMap.put(proxy, status);
	}
}
