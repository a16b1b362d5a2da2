package com.calmeto.utils.jdbc.dal.analyzer.impl;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SqlAnalyzerException;
import com.calmeto.utils.jdbc.dal.analyzer.SqlTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.ExpressContentTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionHandlerFactory;
import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionParameter;
import com.calmeto.utils.jdbc.dal.analyzer.sql.JoinInfo;
import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.Parameter;
import com.calmeto.utils.jdbc.dal.analyzer.sql.ParameterTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;
import com.calmeto.utils.jdbc.dal.analyzer.sql.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;

/**
 * Base of the statement analyzers. The jdbc parameters (?) are numbered from 0 in the order they
 * are met, so the parts of a statement are analyzed in text order.
 */
public abstract class StatementAnalyzer<T extends Statement> {

	private int jdbcParamIndex = 0;

	public abstract SqlTypeEnum getSqlType();

	public abstract void processWhereCondition(AnalyzerResult result, T statement);

	public abstract void processOtherPartions(AnalyzerResult result, T statement);

	public abstract Table getTableInfo(T statement);

	/**
	 * The type comes first, since it makes the query info of a select; the where clause comes last,
	 * since it follows the other parts in the text.
	 */
	@SuppressWarnings("unchecked")
	public void doAnalyze(AnalyzerResult result, Statement statement) {
		T st = (T) statement;
		result.setSqlType(getSqlType());
		result.setTable(getTableInfo(st));
		processOtherPartions(result, st);
		processWhereCondition(result, st);
	}

	/**
	 * Records, per column, the comparisons of a column against values joined by AND. An OR, a NOT
	 * and anything else record nothing, which means every shard, and only count their parameters.
	 */
	protected void doParseWhereClause(Expression where, AnalyzerResult result) {
		if (where == null) {
			return;
		}
		if (where instanceof AndExpression && !((AndExpression) where).isNot()) {
			doParseWhereClause(((AndExpression) where).getLeftExpression(), result);
			doParseWhereClause(((AndExpression) where).getRightExpression(), result);
		} else if (where instanceof Parenthesis && !((Parenthesis) where).isNot()) {
			doParseWhereClause(((Parenthesis) where).getExpression(), result);
		} else if (!parseCondition(where, result)) {
			skipJdbcParam(where);
		}
	}

	private boolean parseCondition(Expression where, AnalyzerResult result) {
		OperatorTypeEnum operator;
		Expression left;
		List<Expression> values;
		if (where instanceof InExpression) {
			InExpression in = (InExpression) where;
			if (in.isNot() || !(in.getRightItemsList() instanceof ExpressionList)) {
				return false;
			}
			operator = OperatorTypeEnum.IN;
			left = in.getLeftExpression();
			values = ((ExpressionList) in.getRightItemsList()).getExpressions();
		} else if (where instanceof Between) {
			Between between = (Between) where;
			if (between.isNot()) {
				return false;
			}
			operator = OperatorTypeEnum.BETWEEN;
			left = between.getLeftExpression();
			values = Arrays.asList(between.getBetweenExpressionStart(), between.getBetweenExpressionEnd());
		} else if (where instanceof BinaryExpression && !((BinaryExpression) where).isNot()) {
			operator = getOperator(where);
			left = ((BinaryExpression) where).getLeftExpression();
			values = Collections.singletonList(((BinaryExpression) where).getRightExpression());
		} else {
			return false;
		}
		if (operator == null || !(left instanceof Column) || values == null || values.isEmpty()) {
			return false;
		}
		for (Expression value : values) {
			if (!isConstantExp(value) && !isConstantFunction(value)) {
				return false;
			}
		}
		SimpleExpression express = createSimpleExpressionWithParameter(operator, values.get(0));
		for (Expression value : values.subList(1, values.size())) {
			express.addParamter(toParameter(value));
		}
		addCondition(result, (Column) left, express);
		return true;
	}

	private OperatorTypeEnum getOperator(Expression expression) {
		if (expression instanceof EqualsTo) {
			return OperatorTypeEnum.EQUALS;
		} else if (expression instanceof NotEqualsTo) {
			return OperatorTypeEnum.NOT_EQUALS;
		} else if (expression instanceof GreaterThan) {
			return OperatorTypeEnum.GREATER_THAN;
		} else if (expression instanceof GreaterThanEquals) {
			return OperatorTypeEnum.GREATER_THAN_EQUALS;
		} else if (expression instanceof MinorThan) {
			return OperatorTypeEnum.MINOR_THAN;
		} else if (expression instanceof MinorThanEquals) {
			return OperatorTypeEnum.MINOR_THAN_EQUALS;
		} else if (expression instanceof LikeExpression) {
			return OperatorTypeEnum.LIKE;
		}
		return null;
	}

	/**
	 * A column of the main table, named bare or by its name or alias, goes to the result; a column
	 * of a joined table, named by its alias or name, goes to that join.
	 */
	private void addCondition(AnalyzerResult result, Column column, SimpleExpression express) {
		String prefix = column.getTable() == null ? null : column.getTable().getName();
		Table table = result.getTable();
		if (prefix == null || prefix.equalsIgnoreCase(table.getName()) || prefix.equalsIgnoreCase(table.getAlias())) {
			result.addCondition(column.getColumnName(), express);
			return;
		}
		JoinInfo joinInfo = result.getJoinInfo(prefix);
		if (joinInfo == null && result.getJoinInfos() != null) {
			for (JoinInfo join : result.getJoinInfos()) {
				if (prefix.equalsIgnoreCase(join.getTable().getName())) {
					joinInfo = join;
				}
			}
		}
		if (joinInfo != null) {
			joinInfo.addCondition(column.getColumnName(), express);
		}
	}

	/**
	 * A literal or a bound value (?).
	 */
	protected boolean isConstantExp(Expression expression) {
		return expression instanceof LongValue || expression instanceof DoubleValue || expression instanceof StringValue
				|| expression instanceof DateValue || expression instanceof TimeValue
				|| expression instanceof TimestampValue || expression instanceof JdbcParameter;
	}

	/**
	 * A registered function whose arguments are all constants or such functions. DB2's current
	 * timestamp, which the dialect makes current_timestamp, is read as a column and counts too.
	 */
	protected boolean isConstantFunction(Expression expression) {
		if (expression instanceof Column) {
			Column column = (Column) expression;
			String name = column.getColumnName().toUpperCase();
			return column.getTable().getName() == null && name.startsWith("CURRENT_") && isRegistered(name);
		}
		if (!(expression instanceof Function) || !isRegistered(((Function) expression).getName().toUpperCase())) {
			return false;
		}
		ExpressionList parameters = ((Function) expression).getParameters();
		if (parameters != null) {
			for (Expression parameter : parameters.getExpressions()) {
				if (!isConstantExp(parameter) && !isConstantFunction(parameter)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isRegistered(String functionName) {
		try {
			FunctionHandlerFactory.getHandler(functionName);
			return true;
		} catch (SqlAnalyzerException e) {
			return false;
		}
	}

	protected SimpleExpression createSimpleExpressionWithParameter(OperatorTypeEnum operator, Expression expression) {
		SimpleExpression express = new SimpleExpression();
		express.setOperatorType(operator);
		express.setContentType(ExpressContentTypeEnum.COLUMN);
		express.addParamter(toParameter(expression));
		return express;
	}

	/**
	 * A bound value is JDBC_PARAM with its index, a function FUNCTION with its arguments, a literal
	 * CONSTANT with its Java value.
	 */
	private Parameter toParameter(Expression expression) {
		if (expression instanceof JdbcParameter) {
			return new Parameter(ParameterTypeEnum.JDBC_PARAM, jdbcParamIndex++);
		}
		if (expression instanceof Column) {
			return new FunctionParameter(((Column) expression).getColumnName());
		}
		if (expression instanceof Function) {
			FunctionParameter function = new FunctionParameter(((Function) expression).getName());
			if (((Function) expression).getParameters() != null) {
				for (Expression parameter : ((Function) expression).getParameters().getExpressions()) {
					function.addFunctionParam(toParameter(parameter));
				}
			}
			return function;
		}
		Object value;
		if (expression instanceof LongValue) {
			value = ((LongValue) expression).getValue();
		} else if (expression instanceof DoubleValue) {
			value = ((DoubleValue) expression).getValue();
		} else if (expression instanceof StringValue) {
			value = ((StringValue) expression).getValue();
		} else if (expression instanceof DateValue) {
			value = ((DateValue) expression).getValue();
		} else if (expression instanceof TimeValue) {
			value = ((TimeValue) expression).getValue();
		} else {
			value = ((TimestampValue) expression).getValue();
		}
		return new Parameter(ParameterTypeEnum.CONSTANT, value);
	}

	/**
	 * Counts the bound values (?) of an expression that is not recorded, so the ones after it keep
	 * their index. A ? inside a quoted string is not one.
	 */
	protected void skipJdbcParam(Expression expression) {
		if (expression == null) {
			return;
		}
		String text = expression.toString().replaceAll("'(?:[^']|'')*'", "");
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '?') {
				jdbcParamIndex++;
			}
		}
	}
}
