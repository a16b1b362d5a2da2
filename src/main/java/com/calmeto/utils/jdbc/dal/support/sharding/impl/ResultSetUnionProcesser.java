/*
 * Shows the shard result sets as one cursor whose rows are each source's rows in turn. The status
 * holds the currently selected source, moved by nextRes and previousRes, plus a logical row count
 * across all sources. next and previous work on the current source and spill over to a neighbour
 * when it runs out. afterLast, last and absolute count rows with last() and getRow(), so under
 * JDBC they need scrollable sources. Column reads go to the current source alone.
 */
package com.calmeto.utils.jdbc.dal.support.sharding.impl;

import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.ex.DALResultSetStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

import java.sql.ResultSet;

/**
 * 普通结果合并结果集处理
 * 
 *
 */
public class ResultSetUnionProcesser extends AbstractResultSetProcesser {

	
	
	/**
	 * The logical rows are the sources' rows concatenated in order. A null current source means no
	 * source is selected yet, so step to the first one and retry. Each shard is sent the SQL's
	 * fetch first n rows only, so the merge itself ends after n rows.
	 */
	@Override
	protected Object processNext(DALResultSetStatus resultSetStatus) throws Throwable {
		// The limit comes from the analyzer result on the status. With limit 10, once 10 rows have
		// been returned, the call returns false without touching any source. A limit of 0 or less
		// means no cap.
		int limit = ((AnalyzerResult) resultSetStatus.getAnalyzerResult()).getSqlDialect().fetchLimit();
		if(limit > 0 && resultSetStatus.getCurrentRow() >= limit){
			return false;
		}
		//循环调用多个后续next，直到无法获得结果
		if(resultSetStatus.getResource() == null){
			// The result of nextRes is ignored here, and the call simply retries on the newly
			// selected source.
			resultSetStatus.nextRes();
			return this.processNext(resultSetStatus);
		}
		boolean ret = resultSetStatus.getResource().next();
		if(ret){
			this.nextRow(resultSetStatus);
			return ret;
		}else{
			//在当前ResultSet已经达到最后一行，此时可能还需要遍历下一个
			if(!resultSetStatus.nextRes()){
				return false;
			}
			// Each empty source costs one extra recursive call.
			return this.processNext(resultSetStatus);
		} 
		
	}
	

	@Override
	protected Object processPrevious(DALResultSetStatus resultSetStatus)
			throws Throwable {
		//循环调用多个前续previous
		if(resultSetStatus.getCurrentRow() == 0){
			// Logical row 0 means nothing has been returned yet, so there is no earlier row.
			return false;
		}
		boolean ret = resultSetStatus.getResource().previous();
		if(ret){
			this.previousRow(resultSetStatus);
			return true;
		}else{
			//在当前ResultSet已经达到第一行，此时可能需要遍历前一个
			if(!resultSetStatus.previousRes()){
				return false;
			}
			return this.processPrevious(resultSetStatus);
		}
	}



	@Override
	protected Object processGetRow(DALResultSetStatus resultSetStatus)
			throws Throwable {
		return resultSetStatus.getCurrentRow();
	}



	@Override
	protected Object processIsBeforeFirst(DALResultSetStatus resultSetStatus)
			throws Throwable {
		// This is true only when no source is selected yet, as right after beforeFirst.
		if(resultSetStatus.getCurrentRow()==0 && resultSetStatus.getResource() == null){
			return true;
		}else{
			return false;
		}
	}



	@Override
	protected Object processIsAfterLast(DALResultSetStatus resultSetStatus)
			throws Throwable {
		
		// Only the final source being past its end counts as after the last row.
		if(resultSetStatus.isLastRes() && resultSetStatus.getResource().isAfterLast()){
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
		// The current source must be the final one and sit on its own last row.
		if(resultSetStatus.isLastRes() && resultSetStatus.getResource().isLast()){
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
		// Deselects the current source, so the next call to next starts from the first source.
		resultSetStatus.beforeFirstRes();
		return null;
	}



	@Override
	protected Object processAfterLast(DALResultSetStatus resultSetStatus)
			throws Throwable {
		//逐个移到最后一行之后，并累计总行数
		resultSetStatus.setCurrentRow(0);
		for(ResultSet rs : resultSetStatus.getAllResources()){
			rs.last();
			// Trace: sources with 3 and 4 rows leave the logical row at 7 and every source after
			// its end.
			resultSetStatus.setCurrentRow(resultSetStatus.getCurrentRow() + rs.getRow());
			rs.afterLast();
		}
		resultSetStatus.afterLastRes();
		return null;
	}



	@Override
	protected Object processFirst(DALResultSetStatus resultSetStatus)
			throws Throwable {
		//全部重置到第一行之前，再取下一行
		for(ResultSet rs : resultSetStatus.getAllResources()){
			rs.beforeFirst();
		}
		resultSetStatus.setCurrentRow(0);
		resultSetStatus.beforeFirstRes();
		// The result of processNext is ignored, and success is judged by the row reaching 1. With
		// all sources empty, the row stays 0 and the method returns false.
		this.processNext(resultSetStatus);
		if(resultSetStatus.getCurrentRow()==1){
			return true;
		}else{
			return false;
			
		}
	}



	@Override
	protected Object processLast(DALResultSetStatus resultSetStatus)
			throws Throwable {
		resultSetStatus.setCurrentRow(0);
		for(ResultSet rs : resultSetStatus.getAllResources()){
			// The current row ends up as the total row count, and true is returned only when that
			// total is above 0. Every source but the last is left after its end, so previous steps
			// back onto each one's last row.
			rs.last();
			resultSetStatus.setCurrentRow(resultSetStatus.getCurrentRow() + rs.getRow());
			rs.afterLast();
		}
		resultSetStatus.afterLastRes();
		// Trace: with 3 and 4 rows, the logical row is 7 and the final source is moved back onto
		// its row 4.
		resultSetStatus.getResource().last();
		if(resultSetStatus.getCurrentRow()>0){
			return true;
		}else{
			return false;
			
		}
	}



	@Override
	protected Object processAbsolute(DALResultSetStatus resultSetStatus,
			Invocation<ResultSet> invocation) throws Throwable {
		Integer abs = (Integer)invocation.getArgs()[0];
		boolean ret = false;
		//先重置到第一行之前
		this.processBeforeFirst(resultSetStatus);
		if(abs>0){
			//多向指针从第1条开始计算
			int begin = 0;
			// Trace with 3 and 4 rows and abs=5: the first source gives begin 0+3<5, so it is
			// parked after its end. The second source gives 3+4>=5, so it calls absolute(2) and
			// the logical row becomes 5.
			while(begin<abs){
				if(resultSetStatus.getResource() == null){
					resultSetStatus.nextRes();
				}
				resultSetStatus.getResource().last();
				int row = resultSetStatus.getResource().getRow();
				if(begin+row>=abs){
					ret = resultSetStatus.getResource().absolute(abs-begin);
					resultSetStatus.setCurrentRow(abs);
					break;
				}else{
					begin = begin + row;
					resultSetStatus.getResource().afterLast();
				}
				if(resultSetStatus.isLastRes()){
					break;
				}
				resultSetStatus.nextRes();
			}
			//超出所有范围，则当前行记为总行数
			if(resultSetStatus.getCurrentRow() != abs){
				
				
				// Trace with abs=9: the final source gives begin 7, so the loop breaks and the row
				// becomes 7 with ret false. An abs of 0 or less only resets the cursor and returns
				// false.
				resultSetStatus.setCurrentRow(begin);
			}
		}
		return ret;
	}



	@Override
	public Object processGetValue(Invocation<ResultSet> invocation,
			DALResultSetStatus resultSetStatus, AnalyzerResult analyzerResult)
			throws Throwable {
		// Column reads are made only on the currently selected source.
		return ReflectionUtils.invokeTarget(invocation, resultSetStatus.getResource());
	}



	@Override
	protected Object processGetMetaData(DALResultSetStatus resultSetStatus)
			throws Throwable {
		if(resultSetStatus.getResource() == null){
			// When no source is selected yet, the first one is selected so that there is a target
			// to ask.
			resultSetStatus.nextRes();
		}
		return resultSetStatus.getResource().getMetaData();
	}



	@Override
	protected Object processWasNull(DALResultSetStatus resultSetStatus)
			throws Throwable {
		if(resultSetStatus.getResource() == null){
			resultSetStatus.nextRes();
		}
		return resultSetStatus.getResource().wasNull();
	}
	
}
