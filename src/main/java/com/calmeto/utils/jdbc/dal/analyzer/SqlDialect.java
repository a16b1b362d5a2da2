/*
 * Contract for rewriting SQL before parsing and after table replacement, plus a row limit.
 */
package com.calmeto.utils.jdbc.dal.analyzer;

public interface SqlDialect {

	public String beforeAnalyzer(String sql);
	public String forSqlGenerator(String sql);
	public int fetchLimit();
	
}
