/*
 * Analyzes a DELETE statement for the StatementAnalyzer base class. It reports the DELETE type,
 * hands the WHERE clause to doParseWhereClause, adds nothing from other clauses, and builds the
 * target Table from the statement's table name, alias and schema.
 */
package com.calmeto.utils.jdbc.dal.analyzer.impl.statement;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SqlTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.impl.StatementAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.sql.Table;

import net.sf.jsqlparser.statement.delete.Delete;

public class DeleteStatementAnalyzer extends StatementAnalyzer<Delete>{

	@Override
	public SqlTypeEnum getSqlType() {
		return SqlTypeEnum.DELETE;
	}

	@Override
	public void processWhereCondition(AnalyzerResult result,Delete statement){
		doParseWhereClause(statement.getWhere(), result);
		
	}

	@Override
	public void processOtherPartions(AnalyzerResult result, Delete statement) {
	}

	@Override
	public Table getTableInfo(Delete statement) {
		// The name, alias and schema are passed through exactly as the parser returns them for the
		// deleted table.
		return new Table(statement.getTable().getName(),statement.getTable().getAlias(),statement.getTable().getSchemaName());
	}

}
