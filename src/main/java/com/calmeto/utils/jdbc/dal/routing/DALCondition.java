/*
 * Holds per-thread routing conditions that callers set through the API, one for the primary
 * sharding column and one for the extra column, each stored as a SimpleExpression of constant
 * parameters. RoutingAnalyzer.decision reads both through the getters and appends them to the
 * expressions parsed from the SQL. A value stays on the thread until cleanAllCondition removes it,
 * so each set should be paired with a clean on the same thread.
 */
package com.calmeto.utils.jdbc.dal.routing;

import com.calmeto.utils.jdbc.dal.analyzer.sql.ExpressContentTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.OperatorTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.Parameter;
import com.calmeto.utils.jdbc.dal.analyzer.sql.ParameterTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;

import java.util.ArrayList;
import java.util.List;

/*
 * 采用ThreadLocal技术保存用户API指定的路由条件
 * 注意：该对象是非临时性的，一旦设置不会自动消除，必须显式调用cleanAllCondition主动清除，否则会产生脏数据
 */
public class DALCondition {
	
	private static ThreadLocal<SimpleExpression> condition = new ThreadLocal<SimpleExpression>();
	private static ThreadLocal<SimpleExpression> extraCondition = new ThreadLocal<SimpleExpression>();
	
	/**
	 * Replaces any earlier primary condition on this thread; checkAndBuildExpress throws before
	 * anything is stored, so a bad call leaves the old value in place.
	 */
	public static void setCondition(OperatorTypeEnum operatorType, Comparable<?>... values) {		
		 SimpleExpression simpleExpression = checkAndBuildExpress(operatorType, values);
		 condition.set(simpleExpression);		
	}
	
	public static void setExtraCondition(OperatorTypeEnum operatorType, Comparable<?>... values){		
		 SimpleExpression simpleExpression = checkAndBuildExpress(operatorType, values);
		 extraCondition.set(simpleExpression);		
	}
	
	/**
	 * Rejects a null operator, a null or empty value array and any null element, then wraps each
	 * value as a CONSTANT parameter in the given order under a COLUMN expression; for example, two
	 * values yield a parameter list of size two in the same order.
	 */
	private static SimpleExpression checkAndBuildExpress(OperatorTypeEnum operatorType, Comparable<?>[] values){
		if(operatorType == null)
			throw new IllegalArgumentException("RoutingType must be specified!");
		if(values == null || values.length < 1)
				throw new IllegalArgumentException("Routing Values must be specified!");
		for(Comparable<?> value : values){
			if(value == null)
				throw new IllegalArgumentException("Each Routing Value must be specified!");
		}
		SimpleExpression simpleExpression = new SimpleExpression();
		simpleExpression.setOperatorType(operatorType);
		simpleExpression.setContentType(ExpressContentTypeEnum.COLUMN);
		List<Parameter> paramterList = new ArrayList<Parameter>();
		for(Comparable<?> value : values){
			paramterList.add(new Parameter(ParameterTypeEnum.CONSTANT, value));
		}
		simpleExpression.setParamterList(paramterList);
		return simpleExpression;
	}
	
	/**
	 * Clears both slots at once; ThreadLocal.remove on a slot that was never set does nothing.
	 */
	public static void cleanAllCondition() {
		condition.remove();
		extraCondition.remove();
	}
	
	public static SimpleExpression getCondition() {
		return condition.get();
	}
	public static SimpleExpression getExtraCondition(){
		return extraCondition.get();
	}
	
}
