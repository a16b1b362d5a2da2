/*
 * Records when a connection proxy was made and whether it is inside a transaction, giving each
 * transaction a sequence number on begin and clearing it on end.
 */
package com.calmeto.utils.jdbc.dal.ex;

import com.calmeto.utils.jdbc.dal.DALStatus;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Status of a connection proxy: its creation time and the transaction it is in.
 */
public class DALConnectionStatus extends DALStatus<Connection> {

	/**
	 * Static, so ids come from one counter shared by every connection status; incrementAndGet
	 * makes the first id 1.
	 */
	private static final AtomicLong TRANS_SEQ = new AtomicLong();

	private final long startTime = System.currentTimeMillis();
	private Long transactionStartTime;
	private Long transId;

	public long getStartTime() {
		return startTime;
	}

	public Long getTransactionStartTime() {
		return transactionStartTime;
	}

	public Long getTransId() {
		return transId;
	}

	/**
	 * A transaction is open exactly when its start time is set, since beginTransaction and
	 * endTransaction set and clear both fields together.
	 */
	public boolean isInTransaction() {
		return transactionStartTime != null;
	}

	public void beginTransaction() {
		transactionStartTime = System.currentTimeMillis();
		transId = TRANS_SEQ.incrementAndGet();
	}

	public void endTransaction() {
		transactionStartTime = null;
		transId = null;
	}
}
