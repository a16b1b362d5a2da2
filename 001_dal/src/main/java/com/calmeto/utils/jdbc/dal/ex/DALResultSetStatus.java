package com.calmeto.utils.jdbc.dal.ex;

import com.calmeto.utils.jdbc.dal.DALStatus;

import java.sql.ResultSet;
import java.util.List;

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
		List<ResultSet> all = getAllResources();
		return resIndex < 0 || resIndex >= all.size() ? null : all.get(resIndex);
	}

	public boolean nextRes() {
		if (resIndex + 1 >= getAllResources().size()) {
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
		return resIndex == getAllResources().size() - 1;
	}

	public void beforeFirstRes() {
		resIndex = -1;
	}

	public void afterLastRes() {
		resIndex = getAllResources().size() - 1;
	}
}
