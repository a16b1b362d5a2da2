/*
 * Parses SQL with JSqlParser, fills an AnalyzerResult, and later rebuilds the SQL with table names
 * swapped. analyzeSQL passes the parsed statement to the analyzer chosen by
 * StatementAnalyzerFactory and keeps the statement in the result. replaceTable reads that
 * statement back, renames its tables in place, prints it, and restores the names. The renaming
 * runs under a lock on the statement, because a cached result, and so its statement, can be used
 * by several threads at once.
 */
package com.calmeto.utils.jdbc.dal.analyzer.impl;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SQLAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.SqlAnalyzerException;
import com.calmeto.utils.jdbc.dal.analyzer.SqlTypeEnum;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * sql解析器，使用net.sf.jsqlparser实现
 * <br>
 * 
 */
public class JSqlParserImpl implements SQLAnalyzer {

	private static final Log logger = LogFactory.getLog(JSqlParserImpl.class);
	
	@Override
	public AnalyzerResult analyzeSQL(String sql, Object[] values) {
		
		AnalyzerResult result = new AnalyzerResult();
		
		Statement statement = null;
		try {
			// A parse error or an exception from the statement analyzer lands in the catch. The
			// result then has success false and no statement, and any fields the analyzer had
			// already set stay.
			statement = new CCJSqlParserManager().parse(new StringReader(sql));
			
			StatementAnalyzer statementAnalyzer=StatementAnalyzerFactory.getSatementAnalyzer(statement);
			if(statementAnalyzer!=null){
				statementAnalyzer.doAnalyze(result, statement);
			}else{
				// Statements with no dedicated analyzer still count as parsed successfully.
				result.setSqlType(SqlTypeEnum.OTHERS);
			}
			result.setAnalyzerSuccess(true);
			result.setSatementInfo(statement);
		} catch (Exception e) {
			result.setAnalyzerSuccess(false);
			logger.error("parse sql failed,sql:"+sql, e);
		}
		return result;
	}

	@Override
	public String replaceTable(AnalyzerResult result,
			Map<String, String> tableNameMap) {
		// A failed result holds no statement; null matches none of the instanceof tests, so it
		// reaches the final branch and throws.
		Statement statement=(Statement)result.getSatementInfo();
		String newSql=null;
		//对insert语句进行表替换
		if (statement instanceof Insert) {
			//对statement加锁，避免对statement多线程操作
			synchronized(statement){
				// The map is looked up by the name as written in the SQL, with case kept. The
				// original name is put back after printing, so the cached statement keeps its own
				// table.
				String tableOrgName = ((Insert) statement).getTable().getName();
				((Insert) statement).getTable().setName(tableNameMap.get(tableOrgName));
				newSql=statement.toString();
				((Insert) statement).getTable().setName(tableOrgName);
			}
		}
		//对update语句进行表替换
		else if (statement instanceof Update) {
			// The UPDATE text is built by hand in the form "update <table> set c1=e1,c2=e2 where
			// <cond>". Only the table name is swapped under the lock; the columns and expressions
			// are read but not changed.
			StringBuilder sb=new StringBuilder();
			sb.append("update ");
			Update update=((Update) statement);
			synchronized(statement){
				String tableOrgName = update.getTable().getName();
				update.getTable().setName(tableNameMap.get(tableOrgName));
				sb.append(update.getTable());
				update.getTable().setName(tableOrgName);
			}
			sb.append(" set ");
			for(int i=0;i<update.getColumns().size();i++){
				sb.append(update.getColumns().get(i));
				sb.append("=");
				sb.append(update.getExpressions().get(i));
				sb.append(",");
			}
			// Drops the trailing comma left by the loop: columns [a,b] with expressions [1,?] give
			// "set a=1,b=?".
			sb.setLength(sb.length()-1);
			if(update.getWhere()!=null){
				sb.append(" where ");
				sb.append(update.getWhere());
			}
			newSql=sb.toString();
		}
		//对delete语句进行表替换
		else if (statement instanceof Delete) {
			//对statement加锁，避免对statement多线程操作
			synchronized(statement){
				String tableOrgName = ((Delete) statement).getTable().getName();
				((Delete) statement).getTable().setName(tableNameMap.get(tableOrgName));
				newSql=statement.toString();
				((Delete) statement).getTable().setName(tableOrgName);
			}
		}
		//对select语句进行表替换
		else if (statement instanceof Select) {
			//对statement加锁，避免对statement多线程操作
			synchronized(statement){
				// The body must be a PlainSelect whose FROM item and join right items are plain
				// tables; anything else fails a cast with ClassCastException.
				PlainSelect body=(PlainSelect)((Select)statement).getSelectBody();
				Table table=(Table) body.getFromItem();
				// Maps each new name back to its original name so the tables can be restored after
				// printing.
				Map<String,String> replaceMap=new HashMap<String, String>();
				String replaceName=tableNameMap.get(table.getName());
				if(replaceName!=null){
					replaceMap.put(replaceName, table.getName());
					table.setName(replaceName);
				}
				
				if(body.getJoins()!=null){
					for(Join join:body.getJoins()){
						Table t=(Table) join.getRightItem();
						replaceName=tableNameMap.get(t.getName());
						if(replaceName!=null){
							replaceMap.put(replaceName, t.getName());
							t.setName(replaceName);
						}
					}
				}
				newSql=statement.toString();
				
				//还原
				replaceName=replaceMap.get(table.getName());
				if(replaceName!=null){
					table.setName(replaceName);
				}
				if(body.getJoins()!=null){
					for(Join join:body.getJoins()){
						Table t=(Table) join.getRightItem();
						replaceName=replaceMap.get(t.getName());
						if(replaceName!=null){
							t.setName(replaceName);
						}
					}
				}
			}
		} else {
			// Reached by any statement other than INSERT, UPDATE, DELETE or SELECT, and by failed
			// results.
			throw new SqlAnalyzerException("un support table replace ,sql:"+result.getSql());
		}
		return newSql;
	}

}
