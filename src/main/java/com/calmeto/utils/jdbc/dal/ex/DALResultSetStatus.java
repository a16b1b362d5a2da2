package com.calmeto.utils.jdbc.dal.ex;

import com.calmeto.utils.jdbc.dal.DALStatus;

import java.sql.ResultSet;

/**
 * Status of a result set proxy: the logical row and a cursor over the resources in order, before
 * the first at the start.
 */
public class DALResultSetStatus extends DALStatus<ResultSet> {

	private int currentRow;
	private int resIndex = -1;
	private Object analyzerResult;

	public int getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(int currentRow) {
		this.currentRow = currentRow;
	}

	public Object getAnalyzerResult() {
		return analyzerResult;
	}

	public void setAnalyzerResult(Object analyzerResult) {
		this.analyzerResult = analyzerResult;
	}

	public ResultSet getResource() {
		return resIndex < 0 || resIndex >= resources.size() ? null : resources.get(resIndex);
	}

	public boolean nextRes() {
		if (resIndex + 1 >= resources.size()) {
			return false;
		}
		resIndex++;
		return true;
	}

	public boolean previousRes() {
		if (resIndex <= 0) {
			return false;
		}
		resIndex--;
		return true;
	}

	public boolean isLastRes() {
		return resIndex == resources.size() - 1;
	}

	public void beforeFirstRes() {
		resIndex = -1;
	}

	public void afterLastRes() {
		resIndex = resources.size() - 1;
	}
}
