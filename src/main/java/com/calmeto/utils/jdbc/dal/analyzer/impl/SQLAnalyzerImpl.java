/*
 * Wraps a parser with a dialect and a cache keyed by the exact SQL text. On a miss, a new dialect
 * instance rewrites the SQL, the wrapped parser analyzes the rewritten text, and the result keeps
 * that dialect and the original text before being cached. replaceTable lets the parser swap the
 * table names and then has the result's own dialect restore its syntax.
 */
package com.calmeto.utils.jdbc.dal.analyzer.impl;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SQLAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.SqlDialect;

import java.util.Map;

/**
 * sql解析器，主要是结合了方言
 * <br>
 * 
 */
public class SQLAnalyzerImpl implements SQLAnalyzer {
	private SQLAnalyzer sqlAnalyzer=null;
	private SqlDialect sqlDialect=null;
	private Map<String,AnalyzerResult> analyzeResultCache=null;
	
	public SQLAnalyzerImpl(SQLAnalyzer sqlAnalyzer,SqlDialect sqlDialect,Map<String,AnalyzerResult> analyzeResultCache){
		this.sqlAnalyzer=sqlAnalyzer;
		this.sqlDialect=sqlDialect;
		this.analyzeResultCache=analyzeResultCache;
	}
	@Override
	public AnalyzerResult analyzeSQL(String sql, Object[] values) {
		// The key is the SQL text alone, so the same text with other bound values returns the same
		// result object.
		AnalyzerResult result=analyzeResultCache.get(sql);
		if(result==null){
			// Each sql is rewritten by a new dialect instance, which keeps that sql's state alone.
			SqlDialect dialect;
			try{
				dialect=sqlDialect.getClass().newInstance();
			}catch(Exception e){
				throw new DALRunTimeException("get sql dialect instance failed", e);
			}
			String newSql=dialect.beforeAnalyzer(sql);
			result=sqlAnalyzer.analyzeSQL(newSql, values);
			result.setSqlDialect(dialect);
			result.setSql(sql);
			// The result is stored whether or not parsing succeeded, so a repeat of the text
			// returns it without parsing again.
			analyzeResultCache.put(sql, result);
		}
		return result;
	}

	@Override
	public String replaceTable(AnalyzerResult result, Map<String, String> tableNameMap) {
		String newSql=sqlAnalyzer.replaceTable(result, tableNameMap);
		// Uses the dialect stored in the result, not this.sqlDialect, because only that instance
		// recorded what beforeAnalyzer removed from this SQL.
		return result.getSqlDialect().forSqlGenerator(newSql);
	}

}
