package com.calmeto.utils.jdbc.dal.analyzer;

import java.util.Map;

/**
 * sql解析器接口
 */
public interface SQLAnalyzer {

	/**
	 * 解析sql
	 * 
	 * @param sql
	 *            具体任意sql
	 * @param values
	 *            sql绑定的参数
	 * @return sql解析结果
	 */
	public AnalyzerResult analyzeSQL(String sql, Object[] values);

	/**
	 * 根据解析sql结果和表名映射创建新的sql
	 * 
	 * @param result
	 *            解析结果
	 * @param tableNameMap
	 *            表名映射关系
	 * @return 替换后的sql
	 */
	public String replaceTable(AnalyzerResult result,
			Map<String, String> tableNameMap);

}
