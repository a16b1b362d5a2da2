/*
 * Shows the shard result sets of an aggregate query as one cursor with a single row. Cursor moves
 * are applied to every source in turn. The status's logical row encodes the position: 0 is before
 * the row, 1 is on it, and above 1 is after it. A column read collects the value from every source
 * and merges the list with the handler for that select column's aggregate function.
 */
package com.calmeto.utils.jdbc.dal.support.sharding.impl;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.analyzer.sql.FunctionHandlerFactory;
import com.calmeto.utils.jdbc.dal.analyzer.sql.SelectColumn;
import com.calmeto.utils.jdbc.dal.ex.DALResultSetStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 聚合结果集还原：按照列的聚合函数合并各结果集的值
 */
public class ResultSetAggregateProcesser extends AbstractResultSetProcesser {
	
	
	
	
	@Override
	protected Object processNext(DALResultSetStatus resultSetStatus) throws Throwable {
		// Once past the single row, later calls return false without touching the sources.
		if(resultSetStatus.getCurrentRow()>1){
			return false;
		}
		boolean ret = false;
		for(ResultSet rs : resultSetStatus.getAllResources()){
			// ret ends up holding only the last source's answer.
			ret = rs.next();
			//这里不合理，聚合查询无法确定确切条数，假设最大也只有1条，多向指针指向也只能指向第一条
		}
		// Moving on from the single row leaves the cursor after last, at row 2.
		if(ret || resultSetStatus.getCurrentRow()==1){
			// Trace: row 0 with ret true goes to row 1 and returns true. Row 1 with ret false goes
			// to row 2 and returns false, and from then on the check above short-circuits.
			this.nextRow(resultSetStatus);
		}
		return ret;
	}
	

	
	@Override
	protected Object processPrevious(DALResultSetStatus resultSetStatus)
			throws Throwable {
		// At row 0 there is nothing before the row.
		if(resultSetStatus.getCurrentRow()<1){
			return false;
		}
		boolean ret = false;
		for(ResultSet rs : resultSetStatus.getAllResources()){
			ret = rs.previous();
		}
		if(ret){
			this.previousRow(resultSetStatus);
		}
		return ret;
	}



	@Override
	protected Object processGetRow(DALResultSetStatus resultSetStatus)
			throws Throwable {
		return resultSetStatus.getCurrentRow();
	}



	@Override
	protected Object processIsBeforeFirst(DALResultSetStatus resultSetStatus)
			throws Throwable {
		if(resultSetStatus.getCurrentRow()==0){
			return true;
		}else{
			return false;
		}
	}



	@Override
	protected Object processIsAfterLast(DALResultSetStatus resultSetStatus)
			throws Throwable {
		if(resultSetStatus.getCurrentRow()>1){
			return true;
		}else{
			return false;
		}
	}



	@Override
	protected Object processIsFirst(DALResultSetStatus resultSetStatus)
			throws Throwable {
		if(resultSetStatus.getCurrentRow()==1){
			return true;
		}else{
			
			return false;
		}
	}



	@Override
	protected Object processIsLast(DALResultSetStatus resultSetStatus)
			throws Throwable {
		// With only one logical row, the first row is also the last row.
		if(resultSetStatus.getCurrentRow()==1){
			return true;
		}else{
			return false;
		}
	}



	@Override
	protected Object processBeforeFirst(DALResultSetStatus resultSetStatus)
			throws Throwable {
		for(ResultSet rs : resultSetStatus.getAllResources()){
			rs.beforeFirst();
		}
		resultSetStatus.setCurrentRow(0);
		return null;
	}



	@Override
	protected Object processAfterLast(DALResultSetStatus resultSetStatus)
			throws Throwable {
		for(ResultSet rs : resultSetStatus.getAllResources()){
			rs.afterLast();
		}
		resultSetStatus.setCurrentRow(2);//大于1就行
		return null;
	}



	@Override
	protected Object processFirst(DALResultSetStatus resultSetStatus)
			throws Throwable {
		for(ResultSet rs : resultSetStatus.getAllResources()){
			rs.first();
		}
		resultSetStatus.setCurrentRow(1);
		// The result is true whatever the sources' first() calls returned.
		return true;
	}



	@Override
	protected Object processLast(DALResultSetStatus resultSetStatus)
			throws Throwable {
		for(ResultSet rs : resultSetStatus.getAllResources()){
			rs.last();
		}
		// In the single-row view, last and first mean the same position.
		resultSetStatus.setCurrentRow(1);
		return true;
	}



	@Override
	protected Object processAbsolute(DALResultSetStatus resultSetStatus,
			Invocation<ResultSet> invocation) throws Throwable {
		Object ret = null;
		for(ResultSet rs : resultSetStatus.getAllResources()){
			// Every source is moved, and the returned value is the last source's answer. The
			// logical row becomes the requested index, so absolute(3) leaves row 3, which
			// isAfterLast reports as past the end.
			ret = ReflectionUtils.invokeTarget(invocation, rs);
		}
		resultSetStatus.setCurrentRow((Integer)invocation.getArgs()[0]);
		return ret;
	}



	@Override
	public Object processGetValue(Invocation<ResultSet> invocation,
			DALResultSetStatus resultSetStatus, AnalyzerResult analyzerResult)
			throws Throwable {
		List<Object> dataList = new ArrayList<Object>();
		for(ResultSet rs : resultSetStatus.getAllResources()){
			// Values are collected in getAllResources order, one for each source.
			dataList.add(ReflectionUtils.invokeTarget(invocation, rs));
		}
		SelectColumn column = null;
		// A String argument is matched case-insensitively against the select aliases, and the
		// first match wins.
		if(invocation.getArgs()[0] instanceof String){
			for(SelectColumn col : analyzerResult.getQueryInfo().getSelectColumns()){
				if(col.getAlias().equalsIgnoreCase((String)invocation.getArgs()[0])){
					column = col;
					break;
				}
			}
			if(column == null){
				throw new DALRunTimeException("cant' find column :" + invocation.getArgs()[0]);
			}
		}else{
			// A numeric argument is a 1-based JDBC index, so getLong(2) reads
			// getSelectColumns().get(1).
			column = analyzerResult.getQueryInfo().getSelectColumns().get((Integer)invocation.getArgs()[0]-1);
		}
		
		// The function name is upper-cased before the handler lookup, and the handler receives the
		// values from every source.
		return FunctionHandlerFactory.getHandler(column.getFunction().toUpperCase()).call(dataList);
	}



	@Override
	protected Object processGetMetaData(DALResultSetStatus resultSetStatus)
			throws Throwable {
		Iterator<ResultSet> iterator = resultSetStatus.getAllResources().iterator();
		if(iterator.hasNext()){
			ResultSet rs = iterator.next();
			// Metadata comes from the first source only, and the result is null when there are no
			// sources.
			return rs.getMetaData(); 
		}else{
			return null;
		}
	}



	@Override
	protected Object processWasNull(DALResultSetStatus resultSetStatus)
			throws Throwable {
		Iterator<ResultSet> iterator = resultSetStatus.getAllResources().iterator();
		if(iterator.hasNext()){
			ResultSet rs = iterator.next();
			// wasNull reflects only the first source's last read.
			return rs.wasNull(); 
		}else{
			return null;
		}
	}

	
}
