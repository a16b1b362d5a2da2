/*
 * Keeps the state of one statement proxy: the underlying statements used by the current execution,
 * the batch bookkeeping, and the update count, result set and generated keys of the last
 * execution, plus an analyzer result.
 */
package com.calmeto.utils.jdbc.dal.ex;

import com.calmeto.utils.jdbc.dal.DALStatus;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Status of a statement proxy: the statements of the current execution, the batch, and the
 * results of the last execution.
 */
public class DALStatementStatus extends DALStatus<Statement> {

	/**
	 * LinkedHashSet keeps statements in the order they were first added and ignores a statement
	 * added twice.
	 */
	private final Set<Statement> currentStatementSet = new LinkedHashSet<Statement>();
	private boolean inBatch;
	/** SQL added since the last executeBatch, with how often. */
	private final Map<String, Integer> batchSqlStat = new LinkedHashMap<String, Integer>();
	/**
	 * -1 is the JDBC value for no update count, so a new status reports none until one is set.
	 */
	private int updateCount = -1;
	private ResultSet currentResultSet;
	private ResultSet generatedKeys;
	private Object analyzerResult;

	public Set<Statement> getCurrentStatementSet() {
		return currentStatementSet;
	}

	public boolean isInBatch() {
		return inBatch;
	}

	public Map<String, Integer> getBatchSqlStat() {
		return batchSqlStat;
	}

	/**
	 * Counts each SQL text; adding "a", "b", "a" gives {a=2, b=1} in first-added order.
	 */
	public void addBatchSql(String sql) {
		inBatch = true;
		Integer count = batchSqlStat.get(sql);
		batchSqlStat.put(sql, count == null ? 1 : count + 1);
	}

	/**
	 * Clearing the counts here means the next addBatchSql starts a fresh batch.
	 */
	public void endBatch() {
		inBatch = false;
		batchSqlStat.clear();
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	public ResultSet getCurrentResultSet() {
		return currentResultSet;
	}

	public void setCurrentResultSet(ResultSet currentResultSet) {
		this.currentResultSet = currentResultSet;
	}

	public ResultSet getGeneratedKeys() {
		return generatedKeys;
	}

	public void setGeneratedKeys(ResultSet generatedKeys) {
		this.generatedKeys = generatedKeys;
	}

	public Object getAnalyzerResult() {
		return analyzerResult;
	}

	public void setAnalyzerResult(Object analyzerResult) {
		this.analyzerResult = analyzerResult;
	}
}
