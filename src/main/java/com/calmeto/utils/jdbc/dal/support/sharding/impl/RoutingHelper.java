/*
 * Routes SQL to shard data sources and supplies the connections they need. getTargetSqlDs analyzes
 * the SQL and stores the result on the statement status. It then asks RoutingAnalyzer for shards,
 * renames tables for each shard and returns pairs of data-source key and SQL. applyConnection
 * turns a data-source key into a connection proxy, reusing the connections held in the outer
 * proxy's DALConnectionStatus before opening a new one.
 */
package com.calmeto.utils.jdbc.dal.support.sharding.impl;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.ProxyFactory;
import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.SQLAnalyzer;
import com.calmeto.utils.jdbc.dal.analyzer.SQLAnalyzerFactory;
import com.calmeto.utils.jdbc.dal.analyzer.SqlTypeEnum;
import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;
import com.calmeto.utils.jdbc.dal.ex.DALStatementStatus;
import com.calmeto.utils.jdbc.dal.routing.DALCondition;
import com.calmeto.utils.jdbc.dal.routing.RoutingAnalyzer;
import com.calmeto.utils.jdbc.dal.routing.RoutingResult;
import com.calmeto.utils.jdbc.dal.routing.config.Shard;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 操作路由公共类
 * 对外公用
 */
public class RoutingHelper {
	
	/**
	 * 根据路由指定的数据源，获得链接
	 * @param dalContext
	 * @param connectionProxy
	 * @param dsKey
	 * @return
	 * @throws Throwable
	 */
	public static Connection applyConnection(DALContext dalContext,Object connectionProxy,String dsKey) throws Throwable{
		// Connections are tracked in the status kept for the outer connection proxy.
		DALConnectionStatus connectionStatus = dalContext.getStatus(connectionProxy);
		
		Connection con;
		if(dsKey != null){
			//暂存的临时连接
			con = connectionStatus.getTempResoure();
			// The held temporary connection is reused only when its data source equals dsKey, and
			// tempRes2Using is then called on it.
			if(con != null && connectionStatus.getTempResourceDs().equals(dsKey)){
				dalContext.getDalDataSource().getDalLog().debug("{} use temp connection:{} on ds:{}",connectionProxy,con,dsKey);
				connectionStatus.tempRes2Using();
				return con;
			}
			//对应数据源的第一个链接
			con = connectionStatus.getFirstRes(dsKey);
			if(con != null)
				return con;
			//申请新的链接
			con = ProxyFactory.getConnectionProxy(dalContext.getDalDataSource().getConnectionByDs(dsKey), dalContext);
			connectionStatus.getInvocationRecorder().applyTarget(con);
			connectionStatus.addResource(dsKey,con);
			dalContext.getDalDataSource().getDalLog().debug("{} create connection:{} on ds:{}",connectionProxy,con,dsKey);
			return con;
		}else{
			// Without a key, the first held connection is returned whatever its data source.
			if(connectionStatus.hasResources()){
				//使用已有的第一个链接
				return connectionStatus.getFirstResource();
			}else{
				//如果没有，则获取默认默认链接
				String defaultDs = dalContext.getDalDataSource().getDefaultDs();
				con = ProxyFactory.getConnectionProxy(dalContext.getDalDataSource().getDefaultDsConnection(), dalContext);
				connectionStatus.getInvocationRecorder().applyTarget(con);
				// The extra true flag registers this default connection in the way the log line
				// reports as a temp connection.
				connectionStatus.addResource(defaultDs,con,true);
				dalContext.getDalDataSource().getDalLog().debug("{} create temp connection:{} on ds:{}",connectionProxy,con,defaultDs);
				return con;
			}
		}
	}
	
	
	/**
	* 获取sql对应的路由数据源
	* @param dalContext
	* @param statementStatus
	* @param sql
	* @param params
	* @return
	*/
	public static List<String[]> getTargetSqlDs(DALContext dalContext,DALStatementStatus statementStatus,String sql,Object[] params){
		SQLAnalyzer analyzer = SQLAnalyzerFactory.getSQLAnalyzer();
		AnalyzerResult result = analyzer.analyzeSQL(sql, params);
		
		// The analysis is stored on the status even when it failed.
		statementStatus.setAnalyzerResult(result);
		
		List<String[]> ret = new ArrayList<String[]>();
		// Routing is tried only for SQL that was analyzed successfully and whose type is not
		// OTHERS.
		if(result.isAnalyzerSuccess() && !SqlTypeEnum.OTHERS.equals(result.getSqlType())){
			RoutingResult routingResult;
			try{
				routingResult = RoutingAnalyzer.decision(dalContext.getDalDataSource().getAppId(), result, params);
				// Conditions are cleared on success and before rethrowing, and also in the else
				// branch, so every path after analysis leaves DALCondition empty.
				DALCondition.cleanAllCondition();
			}catch(RuntimeException e){
				DALCondition.cleanAllCondition();
				throw e;
			}
			if(routingResult !=null && !routingResult.getShardTables().isEmpty()){
				for(Shard shard:routingResult.getShards()){
					
					String targetSql = sql;
					// The suffix is trimmed and appended after an underscore, so table order with
					// suffix " 07" becomes order_07. A null or blank suffix keeps the SQL
					// unchanged.
					if(shard.getTableSuffix() != null && shard.getTableSuffix().trim().length()>0){
						Map<String,String> tableNameMap = new HashMap<String,String>();
						for(String table : routingResult.getShardTables()){
							tableNameMap.put(table, table + "_" + shard.getTableSuffix().trim());
						}
						targetSql = analyzer.replaceTable(result, tableNameMap);
					}
					ret.add(new String[]{shard.getDataSource(),targetSql});
				}
				return ret;
			}
			//不存在路由表，使用默认数据源
			ret.add(new String[]{dalContext.getDalDataSource().getDefaultDs(),sql});
			
			
		}else{
			ret.add(new String[]{dalContext.getDalDataSource().getDefaultDs(),sql});
			DALCondition.cleanAllCondition();
		}
		return ret;
	}
}
