/*
 * Picks a StatementAnalyzer by the runtime type of a parsed JSqlParser statement. Select, Insert,
 * Update and Delete each get a newly created analyzer of their own. Any other statement yields
 * null, which JSqlParserImpl records as OTHERS.
 */
package com.calmeto.utils.jdbc.dal.analyzer.impl;

import com.calmeto.utils.jdbc.dal.analyzer.impl.statement.DeleteStatementAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.impl.statement.InsertStatementAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.impl.statement.SelectStatementAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.impl.statement.UpdateStatementAnalyzer;

import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

/**
 * 根据Statement类型选择对应的解析器，不支持的类型返回null
 */
public class StatementAnalyzerFactory {
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static StatementAnalyzer<?> getSatementAnalyzer(Statement statement) {
		// Each call creates a new analyzer instance; none is reused between statements.
		if (statement instanceof Select) {
			return new SelectStatementAnalyzer();
		} else if (statement instanceof Insert) {
			return new InsertStatementAnalyzer();
		} else if (statement instanceof Update) {
			return new UpdateStatementAnalyzer();
		} else if (statement instanceof Delete) {
			return new DeleteStatementAnalyzer();
		} else {
			return null;
		}
	}

}
