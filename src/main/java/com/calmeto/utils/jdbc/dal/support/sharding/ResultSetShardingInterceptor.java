/*
 * Implements ResultSet behaviour over one or more per-shard result sets kept in
 * DALResultSetStatus. A single underlying result set gets calls passed straight through. With
 * several, the query's AnalyzerResult selects a merging processor: an aggregate query without
 * GROUP BY goes to the aggregate processor, and any other query goes to the union processor.
 * Original-method calls are sent only to the first underlying result set.
 */
package com.calmeto.utils.jdbc.dal.support.sharding;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.ex.DALResultSetStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;
import com.calmeto.utils.jdbc.dal.support.sharding.impl.AbstractResultSetProcesser;
import com.calmeto.utils.jdbc.dal.support.sharding.impl.ResultSetAggregateProcesser;
import com.calmeto.utils.jdbc.dal.support.sharding.impl.ResultSetUnionProcesser;

import java.sql.ResultSet;

public class ResultSetShardingInterceptor extends
    AbstractShardingInterceptor<ResultSet> {

  @Override
  public Object proxyMethodImpl(DALContext dalContext,
      Invocation<ResultSet> invocation) throws Throwable {
    // getStatement proceeds on the invocation instead of being merged.
    if ("getStatement".equals(invocation.getMethod().getName())) {
      return invocation.proceed();
    }
    DALResultSetStatus resultSetStatus = dalContext
        .getStatus(invocation.getProxy());
    // One shard means nothing to merge, so the call goes directly to it.
    if (resultSetStatus.getAllResources().size() == 1) {
      return ReflectionUtils.invokeTarget(invocation,
          resultSetStatus.getFirstResource());
    }
    AnalyzerResult analyzerResult = (AnalyzerResult) resultSetStatus
        .getAnalyzerResult();
    // For example, SELECT COUNT(*) over two shards takes the aggregate branch, while SELECT
    // COUNT(*) with GROUP BY, or a plain SELECT, takes the union branch.
    if (analyzerResult.getQueryInfo().isHasAggregateFunction()
        && !analyzerResult.getQueryInfo().isHasGroupBy()){
      return AbstractResultSetProcesser
        .getInstance(ResultSetAggregateProcesser.class).processInvocation(
            dalContext, invocation, resultSetStatus, analyzerResult);
    }else{
      return AbstractResultSetProcesser
          .getInstance(ResultSetUnionProcesser.class).processInvocation(
              dalContext, invocation, resultSetStatus, analyzerResult);
    }
      
  }

  @Override
  public Object originalMethodImpl(DALContext dalContext,
      Invocation<ResultSet> invocation) throws Throwable {
    DALResultSetStatus resultSetStatus = dalContext
        .getStatus(invocation.getProxy());
    // A result set proxy with no underlying resources is rejected with an exception.
    if(!resultSetStatus.hasResources()){
      throw new DALRunTimeException("no resultset!");
    }
    // The loop returns on its first iteration, so only the first resource is ever invoked.
    for (ResultSet rs : resultSetStatus.getAllResources()) {
      return ReflectionUtils.invokeTarget(invocation, rs);
    }
    return null;
  }
}
