/*
 * Takes DB2-specific syntax out of SQL before parsing and puts it back afterwards. beforeAnalyzer
 * joins CURRENT TIMESTAMP/DATE/TIME with underscores, strips a trailing WITH UR and a trailing
 * FETCH FIRST n ROWS ONLY, and records what it found in instance fields. forSqlGenerator reads
 * those fields to turn the underscores back into spaces and append the clauses again. The same
 * instance must therefore see beforeAnalyzer before forSqlGenerator for a statement.
 */
package com.calmeto.utils.jdbc.dal.analyzer.impl;

import com.calmeto.utils.jdbc.dal.analyzer.SqlDialect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * DB2数据库专用方言
 * <br>
 * 
 */
public class DB2SqlDialect implements SqlDialect {

	private boolean withUrFlag=false;//表示存在 with ur
	/**
	 * Stays -1 until a FETCH FIRST clause is found; forSqlGenerator restores the clause only for
	 * values above zero.
	 */
	private int fetchLimit=-1;
	private boolean hasCurrentWith =false;
	private static Pattern withUr=Pattern.compile("(?ims)\\s*with\\s+ur\\s*$");
	private static Pattern fetch=Pattern.compile("(?ims)\\s*fetch\\s+first\\s+\\d+\\s+rows\\s+only\\s*$");
	private static Pattern currentWith=Pattern.compile("(?ims)\\bcurrent\\s+((timestamp)|(date)|(time))?");
	private static Pattern currentWithTemp=Pattern.compile("(?ims)\\bcurrent_((timestamp)|(date)|(time))?");
	
	/* (non-Javadoc)
	 * @see com.calmeto.utils.jdbc.dal.analyzer.SqlDialect#beforeAnalyzer(java.lang.String)
	 */
	@Override
	public String beforeAnalyzer(String sql) {
		String newSql=currentWithHandler(sql);
		// WITH UR is stripped before FETCH because both patterns are anchored at the end. In "...
		// fetch first 10 rows only with ur", the fetch clause reaches the end only once "with ur"
		// is gone.
		newSql=withUrHandler(newSql);
		newSql=fetchHandler(newSql);
		return newSql;
	}

	private String withUrHandler(String sql) {
		StringBuffer sb=new StringBuffer();
		Matcher m = withUr.matcher(sql);
		while(m.find()){
			m.appendReplacement(sb, "");
			withUrFlag=true;
		}
		m.appendTail(sb);
		return sb.toString();
	}
	/**
	 * 处理 fetch first n rows only sql
	 * @param sql
	 * @return
	 */
	private String fetchHandler(String sql) {
		StringBuffer sb=new StringBuffer();
		Matcher m = fetch.matcher(sql);
		while(m.find()){
			// The count is the first digit run in the matched clause: "fetch first 10 rows only"
			// sets fetchLimit to 10 and the clause is then removed.
			Matcher number=Pattern.compile("\\d+").matcher(m.group());
			if(number.find()){
				fetchLimit=Integer.valueOf(number.group());
			}
			m.appendReplacement(sb, "");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String currentWithHandler(String sql) {
		StringBuffer sb=new StringBuffer();
		Matcher m = currentWith.matcher(sql);
		while(m.find()){
			// Every whitespace run becomes one underscore: "CURRENT  DATE" turns into
			// "CURRENT_DATE", which is later restored as "CURRENT DATE".
			m.appendReplacement(sb, m.group().replaceAll("\\s+", "_"));
			hasCurrentWith=true;
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	private String currentWithGeneratorHandler(String sql) {
		StringBuffer sb=new StringBuffer();
		Matcher m = currentWithTemp.matcher(sql);
		while(m.find()){
			m.appendReplacement(sb, m.group().replaceAll("_", " "));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.calmeto.utils.jdbc.dal.analyzer.SqlDialect#forSqlGenerator(java.lang.String)
	 */
	@Override
	public String forSqlGenerator(String sql) {
		// Clauses are appended in DB2 order, FETCH FIRST before WITH UR, so "select * from t_1"
		// becomes "select * from t_1 fetch first 10 rows only with ur".
		StringBuilder sb=new StringBuilder(hasCurrentWith ? currentWithGeneratorHandler(sql) : sql);
		if(fetchLimit>0){
			sb.append(" fetch first ").append(fetchLimit).append(" rows only");
		}
		if(withUrFlag){
			sb.append(" with ur");
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.calmeto.utils.jdbc.dal.analyzer.SqlDialect#fetchLimit()
	 */
	@Override
	public int fetchLimit() {
		return fetchLimit;
	}

}
