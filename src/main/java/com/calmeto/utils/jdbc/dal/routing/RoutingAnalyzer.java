/*
 * Turns a parsed SQL statement into the shards and table names it must run on. decision caches,
 * per app id and SQL text, the routing rule, tables and VALUES or WHERE expressions built by
 * initSqlRoutingInfo. It then adds any thread-local conditions from DALCondition and filters the
 * rule's shards, first by the primary column and then, when configured, by the extra column. For a
 * SELECT that spans several shards, sortShards checks GROUP BY and ORDER BY against the sharding
 * columns and orders the shard list.
 */
package com.calmeto.utils.jdbc.dal.routing;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SqlTypeEnum;
import com.calmeto.utils.jdbc.dal.analyzer.sql.JoinInfo;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SelectColumn;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SimpleExpression;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingRule;
import com.calmeto.utils.jdbc.dal.routing.config.Shard;
import com.calmeto.utils.jdbc.dal.routing.config.utils.RoutingInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/* 
 * 分库分表sql路由规则解析类 
 */
public class RoutingAnalyzer {
	
	/*
	 * 缓存sql的路由相关信息，避免重复路由
	 * sql---》路由信息
	 * 就算不同appid使用sql一样，路由信息也有可能不同
	 */
	private static Map<String, SqlRoutingInfo> sqlRoutingInfoMap = new ConcurrentHashMap<String, SqlRoutingInfo>();
	
	/**
	 * A statement whose tables have no routing rule gets an empty shard list and only the cached
	 * table list; with a rule, zero matching shards throws, and an INSERT must match exactly one
	 * shard.
	 */
	public static RoutingResult decision(String appId, AnalyzerResult result, Object[] jdbcParams) {
		// The key joins app id and SQL text, so the same statement under two apps is cached
		// separately; jdbcParams stays out of the key because the current values are passed to
		// getMatch on every call.
		String sqlKey = "appId:"+appId+",sql:"+result.getSql();
		SqlRoutingInfo sqlRoutingInfo = sqlRoutingInfoMap.get(sqlKey);
		if(sqlRoutingInfo == null) {
			sqlRoutingInfo = initSqlRoutingInfo(appId, result);
			sqlRoutingInfoMap.put(sqlKey, sqlRoutingInfo);
		}
		RoutingResult routingResult = new RoutingResult();
		routingResult.setShardTables(sqlRoutingInfo.getRoutingTables());
		List<Shard> resultShards = new ArrayList<Shard>();
		routingResult.setShards(resultShards);
		
		if(sqlRoutingInfo.getRoutingRule() != null) {
			// Fresh lists are built on each call so the thread-local conditions are never added
			// into the lists held by the cached SqlRoutingInfo.
			List<SimpleExpression> expressList = new ArrayList<SimpleExpression>();
			List<SimpleExpression> extraExpressList = new ArrayList<SimpleExpression>();
			expressList.addAll(sqlRoutingInfo.getRoutingExpressList());
			if(DALCondition.getCondition()!=null){
				expressList.add(DALCondition.getCondition());
			}
			extraExpressList.addAll(sqlRoutingInfo.getRoutingExtraExpressList());
			if(DALCondition.getExtraCondition()!=null){
				extraExpressList.add(DALCondition.getExtraCondition());
			}
			RoutingRule routingRule = sqlRoutingInfo.getRoutingRule();
			// The primary pass starts from every shard of the rule with isExtra false; the extra
			// pass narrows that result with isExtra true, so a returned shard has passed both.
			resultShards = routingRule.getRoutingType().getMatch(routingRule.getShardList(), false, routingRule.getColumnType(), jdbcParams, expressList);
			if(routingRule.getExtraColumnType() != null) {
				resultShards = routingRule.getExtraRoutingType().getMatch(resultShards, true, routingRule.getExtraColumnType(), jdbcParams, extraExpressList);
			}
			routingResult.setShards(resultShards);
			
			if(resultShards.isEmpty())
				throw new RoutingException("cant' find correct shard to execute !");
			if(result.getSqlType().equals(SqlTypeEnum.INSERT) && resultShards.size() != 1)
				throw new RoutingException("insert sql should in one shard !");
			// Only SELECT results are reordered, and the sort works in place on the list already
			// stored in routingResult.
			if(result.getSqlType().equals(SqlTypeEnum.SELECT))
				sortShards(result, resultShards, sqlRoutingInfo.getRoutingRule());
		}
		
		return routingResult;
	}
	
	//封装sql路由相关信息
	public static SqlRoutingInfo initSqlRoutingInfo(String appId, AnalyzerResult result) {
		// Looks up the rule for the main table; an INSERT takes the routing column from its VALUES
		// part, other statements from WHERE, and the extra column is read only when its name is
		// non-blank.
		RoutingRule routingRule = RoutingInfoUtils.getTableRoutingRule(appId, result.getTable().getName());
		SqlRoutingInfo info = new SqlRoutingInfo();
		
		if(routingRule != null) {
			info.addRoutingTable(result.getTable().getName());
			info.setRoutingRule(routingRule);
			if(result.getSqlType().equals(SqlTypeEnum.INSERT)) {
				info.addExpression(result.getValueCondition(routingRule.getColumnName()));
				if(routingRule.getExtraColumnName() != null && routingRule.getExtraColumnName().trim().length() > 0)
					info.addExtraExpression(result.getValueCondition(routingRule.getExtraColumnName()));
			}else {
				info.addAllExpression(result.getWhereCondition(routingRule.getColumnName()));
				if(routingRule.getExtraColumnName() != null && routingRule.getExtraColumnName().trim().length() > 0)
					info.addAllExtraExpression(result.getWhereCondition(routingRule.getExtraColumnName()));
			}
		}
		
		// For a SELECT, each joined table with a rule must use the same rule as any rule already
		// found; its name and WHERE expressions are added, and a join can supply the rule when the
		// main table has none.
		if(result.getSqlType().equals( SqlTypeEnum.SELECT ) &&  result.getJoinInfos() != null) {
			for(JoinInfo tjoin : result.getJoinInfos()) {
				RoutingRule joinRoutingRule = RoutingInfoUtils.getTableRoutingRule(appId, tjoin.getTable().getName());	
				if(joinRoutingRule != null) {
					if(info.getRoutingRule() != null && !joinRoutingRule.equals(info.getRoutingRule()))
						throw new RoutingException("select join table using difference routing rule");
					info.setRoutingRule(joinRoutingRule);
					info.addRoutingTable(tjoin.getTable().getName());
					info.addAllExpression(tjoin.getWhereCondition(joinRoutingRule.getColumnName()));
					if(joinRoutingRule.getExtraColumnName() != null)
						info.addAllExtraExpression(tjoin.getWhereCondition(joinRoutingRule.getExtraColumnName()));
				}
			}
		}
		
		return info;
	}

	/*
	 * 多分区查询时校验group by、order by字段必须为分区字段，并按order by方向对分区排序
	 */	
    private static void sortShards(AnalyzerResult result, List<Shard> allShard, final RoutingRule routingRule) {
    	// With one shard or none there is nothing to check or order.
    	if(allShard.size() <= 1)
    		return;
    	if(result.getQueryInfo().isHasGroupBy()) {
    		// GROUP BY must list exactly the sharding columns: the set holds the primary and, if
    		// present, the extra column name, the counts must match, and each group column,
    		// upper-cased, must be in the set.
    		Set<String> shardFields = new HashSet<String>();
    		shardFields.add(routingRule.getColumnName());
    		if(routingRule.getExtraColumnName() != null)
    			shardFields.add(routingRule.getExtraColumnName());
    		if(result.getQueryInfo().getGroupByColumns().size() != shardFields.size())
    			throw new RoutingException("group by field not match sharding field");
    		for(SelectColumn column : result.getQueryInfo().getGroupByColumns()) {
    			if(!shardFields.contains(column.getColumnName().toUpperCase()))
    				throw new RoutingException("group by field not match sharding field");
    		}
    	}
		
    	if(result.getQueryInfo().isHasOrderBy()) {
    		if(routingRule.getExtraColumnName() != null)
				throw new RoutingException("order by statement only supports one sharding-field");
			if(result.getQueryInfo().getOrderByColumns().size() != 1 || 
					!result.getQueryInfo().getOrderByColumns().get(0).getColumnName().equalsIgnoreCase(routingRule.getColumnName())) {
				throw new RoutingException("order by field on non-sharding field");
			}
			// Ascending order sorts shards by the first value of their valueRange through
			// Shard.compareTo; descending negates that comparison, so a shard starting at 100
			// comes before one starting at 0.
			if(result.getQueryInfo().getOrderByColumns().get(0).isAsc()) {
				Collections.sort(allShard);
			}else {
				Collections.sort(allShard, new Comparator<Shard>() {
					@Override
					public int compare(Shard o1, Shard o2) {
						return -o1.compareTo(o2);
					}			
				});
			}
    	}
	}

	
	
}
