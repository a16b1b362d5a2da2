/*
 * Makes several shard result sets behave as one JDBC ResultSet, with their cursor state kept in a
 * DALResultSetStatus. getInstance caches one processor per subclass. processInvocation picks a
 * hook by the invoked method's name, and each subclass implements the hooks to either concatenate
 * or aggregate rows. The hooks move the sources' cursors and keep the status's logical row counter
 * in step, using nextRow and previousRow for single steps. Any method without a branch raises
 * DALRunTimeException.
 */
package com.calmeto.utils.jdbc.dal.support.sharding.impl;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.AnalyzerResult;
import com.calmeto.utils.jdbc.dal.ex.DALResultSetStatus;
import com.calmeto.utils.jdbc.dal.support.Invocation;
import com.calmeto.utils.jdbc.dal.support.ReflectionUtils;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractResultSetProcesser {
	/**
	 * One instance per subclass is shared by every result set that uses it, so per-cursor state
	 * has to live in the DALResultSetStatus passed to each hook, not in processor fields.
	 */
	private static Map<Class<? extends AbstractResultSetProcesser>, AbstractResultSetProcesser> instanceMap = new ConcurrentHashMap<Class<? extends AbstractResultSetProcesser>, AbstractResultSetProcesser>();

	public static AbstractResultSetProcesser getInstance(
			Class<? extends AbstractResultSetProcesser> cls) {
		// On the first request for a class, the instance is built with its public no-arg
		// constructor and then cached.
		AbstractResultSetProcesser instance = instanceMap.get(cls);
		if (instance == null) {
			try {
				instance = cls.newInstance();
			} catch (Exception e) {
				// Any failure to instantiate cls, such as a missing no-arg constructor, is
				// reported as this runtime exception.
				throw new DALRunTimeException(
						"init multi resultset processor failed");
			}
			instanceMap.put(cls, instance);
		}
		return instance;
	}

	/**
	 * 当结果集为多结果集时，执行结果处理
	 * 
	 * @param dalContext
	 */

	public Object processInvocation(DALContext dalContext,
			Invocation<ResultSet> invocation, DALResultSetStatus resultSetStatus,
			AnalyzerResult analyzerResult) throws Throwable {

		// getRow is matched here by exact name before the generic get-with-arguments branch, so it
		// is answered as a cursor query rather than a column read.
		if ("getRow".equals(invocation.getMethod().getName())) {//获取当前行
			return this.processGetRow(resultSetStatus);
		} else if ("next".equals(invocation.getMethod().getName())) {//下一行
			return this.processNext(resultSetStatus);
		} else if ("previous".equals(invocation.getMethod().getName())) {//上一行
			return this.processPrevious(resultSetStatus);
		} else if ("isBeforeFirst".equals(invocation.getMethod().getName())) {//是不是第一行之前
			return this.processIsBeforeFirst(resultSetStatus);
		} else if ("isAfterLast".equals(invocation.getMethod().getName())) {//是不是最后一行之后
			return this.processIsAfterLast(resultSetStatus);
		} else if ("isFirst".equals(invocation.getMethod().getName())) {//是不是第一行
			return this.processIsFirst(resultSetStatus);
		} else if ("isLast".equals(invocation.getMethod().getName())) {//是不是最后一行
			return this.processIsLast(resultSetStatus);
		} else if ("beforeFirst".equals(invocation.getMethod().getName())) {//第一行之前
			return this.processBeforeFirst(resultSetStatus);
		} else if ("afterLast".equals(invocation.getMethod().getName())) {//最后一行之后
			return this.processAfterLast(resultSetStatus);
		} else if ("first".equals(invocation.getMethod().getName())) {//第一行
			return this.processFirst(resultSetStatus);
		} else if ("last".equals(invocation.getMethod().getName())) {//最后一行
			return this.processLast(resultSetStatus);
		} else if ("absolute".equals(invocation.getMethod().getName())) {//定位到指定行
			return this.processAbsolute(resultSetStatus, invocation);
		}
		// 按列获取数据
		else if (invocation.getMethod().getName().startsWith("get")
				&& invocation.getArgs() != null && invocation.getArgs().length > 0) {
			// Column reads such as getString("name") or getInt(2) carry at least one argument. Any
			// other get-prefixed call with arguments also lands here.
			return this.processGetValue(invocation, resultSetStatus,
					analyzerResult);
		}

		else if ("getMetaData".equals(invocation.getMethod().getName())) {
			// getMetaData has no arguments, so it fails the get-with-arguments test above and
			// reaches this branch.
			return this.processGetMetaData(resultSetStatus);
		}

		else if ("wasNull".equals(invocation.getMethod().getName())) {
			return this.processWasNull(resultSetStatus);
		} else if ("setFetchSize".equals(invocation.getMethod().getName())
				|| "setFetchDirection".equals(invocation.getMethod().getName())) {
			// 被动同步所有resultset
			for (ResultSet rs : resultSetStatus.getAllResources()) {
				// The setting is copied to every source that is still open, and closed sources are
				// skipped. JDBC methods on a closed ResultSet throw SQLException, so skipping them
				// keeps one closed shard from failing the call.
				if (!rs.isClosed()) {
					ReflectionUtils.invokeTarget(invocation, rs);
				}
			}
			// Both setters are void, so null stands in for their result.
			return null;
		} else {
			// Any other ResultSet method, such as an update method, cannot be mapped onto several
			// sources and is rejected here.
			throw new DALRunTimeException(
					"when select contains return multi resultset,not support method:"
							+ invocation.getMethod().getName());
		}

	}

	protected abstract Object processWasNull(DALResultSetStatus resultSetStatus)
			throws Throwable;

	protected abstract Object processGetMetaData(
			DALResultSetStatus resultSetStatus) throws Throwable;

	/**
	 * Moves the shared logical row by one without a bounds check. Each hook decides when a move
	 * counts as a real step.
	 */
	protected void nextRow(DALResultSetStatus resultSetStatus) {
		resultSetStatus.setCurrentRow(resultSetStatus.getCurrentRow() + 1);
	}

	protected void previousRow(DALResultSetStatus resultSetStatus) {
		resultSetStatus.setCurrentRow(resultSetStatus.getCurrentRow() - 1);
	}

	protected abstract Object processNext(DALResultSetStatus resultSetStatus)
			throws Throwable;

	protected abstract Object processPrevious(
			DALResultSetStatus resultSetStatus) throws Throwable;

	protected abstract Object processGetRow(DALResultSetStatus resultSetStatus)
			throws Throwable;

	protected abstract Object processIsBeforeFirst(
			DALResultSetStatus resultSetStatus) throws Throwable;

	protected abstract Object processIsAfterLast(
			DALResultSetStatus resultSetStatus) throws Throwable;

	protected abstract Object processIsFirst(DALResultSetStatus resultSetStatus)
			throws Throwable;

	protected abstract Object processIsLast(DALResultSetStatus resultSetStatus)
			throws Throwable;

	protected abstract Object processBeforeFirst(
			DALResultSetStatus resultSetStatus) throws Throwable;

	protected abstract Object processAfterLast(DALResultSetStatus resultSetStatus)
			throws Throwable;

	protected abstract Object processFirst(DALResultSetStatus resultSetStatus)
			throws Throwable;

	protected abstract Object processLast(DALResultSetStatus resultSetStatus)
			throws Throwable;

	protected abstract Object processAbsolute(
			DALResultSetStatus resultSetStatus, Invocation<ResultSet> invocation)
			throws Throwable;

	/**
	 * Unlike the other hooks, this one is public.
	 */
	public abstract Object processGetValue(Invocation<ResultSet> invocation,
			DALResultSetStatus resultSetStatus, AnalyzerResult analyzerResult)
			throws Throwable;

}
