package com.calmeto.utils.jdbc.dal.ex;

import com.calmeto.utils.jdbc.dal.support.Invocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Status of a prepared or callable statement proxy.
 */
public class DALPrepardStatementStatus extends DALStatementStatus {

	/**
	 * The SQL given to the call that made the statement.
	 */
	public String getPreparedSQL() {
		return (String) getCreatorInvocation().getArgs()[0];
	}

	/**
	 * The bound values in parameter order (index 0 is parameter 1), read from the recorded
	 * parameter setters; setNull gives null.
	 */
	public Object[] getPreparedParamters() {
		List<Object> values = new ArrayList<Object>();
		for (Invocation<?> invocation : getInvocationRecorder().getAllInvocation()) {
			if (getInvocationRecorder().isParameterSetter(invocation) && invocation.getArgs()[0] instanceof Integer) {
				int index = (Integer) invocation.getArgs()[0] - 1;
				while (values.size() <= index) {
					values.add(null);
				}
				values.set(index, "setNull".equals(invocation.getMethod().getName()) ? null : invocation.getArgs()[1]);
			}
		}
		return values.toArray();
	}
}
