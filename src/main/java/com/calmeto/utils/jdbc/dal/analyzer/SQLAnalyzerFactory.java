/*
 * Builds SQL analyzers from two class names read from the analyzer-config resource bundle: the
 * parser under sql.analyzer and the dialect under sql.dialect. Both classes are loaded once, when
 * this class is initialised. Each getSQLAnalyzer call then creates new instances of both and wraps
 * them in SQLAnalyzerImpl together with the single shared result cache.
 */
package com.calmeto.utils.jdbc.dal.analyzer;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.analyzer.impl.SQLAnalyzerImpl;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * sql解析器工厂，所有sql解析器都统一由该接口获取
 * @see {@link SQLAnalyzer}
 * @see {@link SQLAnalyzerImpl}
 */
public class SQLAnalyzerFactory {
	
	//定义具体的sql解析器
	private static Class<SQLAnalyzer> analyzerImpl;
	//定义具体的数据方言
	private static Class<SqlDialect> dialectImpl;
	
	//记录每条sql的解析结果
	private static Map<String,AnalyzerResult> analyzeResultCache=new ConcurrentHashMap<String,AnalyzerResult>();
	
	
	static {
		init();
	}
	/**
	 * 读取配置文件，创建sql解析器
	 */
	private static void init() {
		// ResourceBundle throws MissingResourceException for a missing bundle or key; being
		// outside the try, it escapes the static initialiser.
		ResourceBundle rb = ResourceBundle.getBundle("ypdal/analyzer/analyzer-config");
		String analyzerImplStr = rb.getString("sql.analyzer").trim();
		String dialectImplStr = rb.getString("sql.dialect").trim();

		try {
			analyzerImpl = (Class<SQLAnalyzer>) Class.forName(analyzerImplStr);
			dialectImpl = (Class<SqlDialect>) Class.forName(dialectImplStr);
		} catch (Exception e) {
			throw new DALRunTimeException("sql parser init failed", e);
		} 
	}
	/**
	 * 获取sql解析器
	 * @return sql解析器
	 */
	public  static SQLAnalyzer getSQLAnalyzer(){
		try{
			// Both classes need public no-argument constructors. The same cache map goes to every
			// analyzer returned, so parse results are shared across all of them.
			return new SQLAnalyzerImpl(analyzerImpl.newInstance(), dialectImpl.newInstance(),analyzeResultCache);
		}catch(Exception e){
			throw new DALRunTimeException("get sql parser instance failed", e);
		}
	}

}
