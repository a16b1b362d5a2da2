/*
 * Analyzes an UPDATE statement. The WHERE clause goes to doParseWhereClause, and each SET value
 * goes to skipJdbcParam without being recorded as a condition. The target Table comes from the
 * statement's table.
 */
package com.calmeto.utils.jdbc.dal.analyzer.impl.statement;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SqlTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.impl.StatementAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.sql.Table;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.update.Update;

public class UpdateStatementAnalyzer extends StatementAnalyzer<Update>{

	@Override
	public SqlTypeEnum getSqlType() {
		return SqlTypeEnum.UPDATE;
	}

	@Override
	public void processWhereCondition(AnalyzerResult result, Update statement) {
		doParseWhereClause(statement.getWhere(), result);
	}

	@Override
	public void processOtherPartions(AnalyzerResult result, Update statement) {
		// The column and expression lists run in parallel, with one value per SET column, so the
		// column count bounds the index into getExpressions().
		for(int i = 0;i < statement.getColumns().size();i++){
			skipJdbcParam((Expression) statement.getExpressions().get(i));
		}
	}

	@Override
	public Table getTableInfo(Update statement) {
		return new Table(statement.getTable().getName(),statement.getTable().getAlias(),statement.getTable().getSchemaName());
	}

}
