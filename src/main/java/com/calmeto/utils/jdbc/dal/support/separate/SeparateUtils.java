/*
 * Keeps per-appId read/write separation settings, read from the application config entry
 * "DAL_SEPARATE_" + appId, in a concurrent cache. A daemon thread started by the static
 * initializer reloads every cached appId each minute. readDsTest decides whether a statement may
 * go to a read datasource, and getDirtyReadSql appends " with ur" to SELECTs in dirty-read mode.
 * applayConnection reuses or opens one connection per datasource name and stores the chosen name
 * in the status under "read" or "write". Read datasources are picked by weighted random only when
 * separation is open.
 */
package com.calmeto.utils.jdbc.dal.support.separate;

import com.calmeto.utils.jdbc.dal.DALContext;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.ProxyFactory;
import com.calmeto.utils.jdbc.dal.config.ConfigurationUtils;
import com.calmeto.utils.jdbc.dal.ex.DALConnectionStatus;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SeparateUtils {

	/**
	 * Entries are added only by initConfig and never removed; the refresh loop iterates these
	 * keys.
	 */
	private static Map<String, SeparateConfg> configCache = new ConcurrentHashMap<String, SeparateConfg>();

	private static final Log LOG = LogFactory.getLog(SeparateUtils.class);

	private static final String SEPARATE_CONFIG = "DAL_SEPARATE_";
	
	static {
		SeparateUtils.refresh();
	}

	private static void refresh() {

		// Every minute reloads each appId already cached. Exceptions are logged per appId so the
		// loop keeps running and the other apps are still reloaded.
		Thread refreshDaemon = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// The thread sleeps before each pass, so an appId is first loaded lazily
						// by getConfig and reloaded from one minute later.
						TimeUnit.MINUTES.sleep(1);
						for (String key : configCache.keySet()) {
							try {
								initConfig(key);
							} catch (Exception e) {
								LOG.error("fail to refresh config of " + key, e);
							}
						}
					} catch (Exception e) {
					}
				}
			}
		});
		// As a daemon, the refresh thread does not keep the JVM alive.
		refreshDaemon.setDaemon(true);
		refreshDaemon.start();
	}

	public static void markedWrite(DALConnectionStatus connectionStatus){
		// The flag set here is what readDsTest consults.
		connectionStatus.setExtraInfo("writeFlag", true);
	}
	
	public static boolean readDsTest(DALContext dalContext,DALConnectionStatus connectionStatus, String sql) {
		// Inside a transaction that has marked a write, every statement stays on the write side.
		if (connectionStatus.isInTransaction()
				&& Boolean.TRUE.equals(connectionStatus.getExtraInfo("writeFlag")))
			return false;
		SeparateConfg config = getConfig(dalContext.getDalDataSource().getAppId());
		String upperCaseSql = sql.toUpperCase();
		// Only statements that start with SELECT and contain no NEXTVAL, in any case, can go to a
		// read datasource.
		if (upperCaseSql.startsWith("SELECT") && !upperCaseSql.contains("NEXTVAL")){
			// The skip pattern is matched against the original SQL text; a listed table keeps the
			// query on the write side.
			if(config.getSkipTable()!=null  && config.getSkipTable().matcher(sql).matches())
				return false;
			// Outside a transaction, performance mode sends SELECTs to a read datasource even
			// after a write was marked; without it, any marked write keeps later SELECTs on the
			// write side.
			if(config.isPerformanceMode())
				return true;
			if(!Boolean.TRUE.equals(connectionStatus.getExtraInfo("writeFlag")))
				return true;
		}
		return false;
	}
	
	/**
	 * Finds an existing trailing "with ur" in any case and spacing, so the suffix is never added
	 * twice.
	 */
	private static Pattern withUr  = Pattern.compile("(?ims)\\s*with\\s+ur\\s*$");
	public static String getDirtyReadSql(String appId,String sql){
		SeparateConfg config = getConfig(appId);
		String upperCaseSql = sql.toUpperCase();
		// For example, "select * from t" becomes "select * from t with ur", while "SELECT 1 WITH
		// UR " is returned unchanged.
		if (upperCaseSql.startsWith("SELECT") && config.dirtyReadMode ) {
			if(!withUr.matcher(sql).find())
				sql+=" with ur";
		}
		return sql;
	}

	public static java.sql.Connection applayConnection(DALContext dalContext,DALConnectionStatus connectionStatus,boolean write) throws Throwable {
		// Reads reuse the datasource name already stored under "read", so one status keeps reading
		// from the same datasource; when none is stored, getReadDsFirst chooses one.
		String dsName = write ? dalContext.getDalDataSource().getDefaultDs() : (String) connectionStatus
				.getExtraInfo("read");
		if(dsName==null)
			dsName = getReadDsFirst(dalContext);
		// An existing connection for this datasource is reused, and the only change is refreshing
		// the stored name.
		java.sql.Connection wtCon= connectionStatus.getFirstRes(dsName);
		if(wtCon!=null){
			connectionStatus.setExtraInfo(write?"write":"read", dsName);
			return wtCon;
		}
		java.sql.Connection con = dalContext.getDalDataSource().getConnectionByDs(dsName);
		java.sql.Connection conProxy = ProxyFactory.getConnectionProxy(con, dalContext);
		// The new proxy is given to the recorder that collects ConnectionSeparateInterceptor's
		// replayed calls before it is registered as a resource.
		connectionStatus.getInvocationRecorder().applyTarget(conProxy);
		connectionStatus.addResource(dsName, conProxy);
		connectionStatus.setExtraInfo(write?"write":"read", dsName);
		if (LOG.isDebugEnabled())
			LOG.debug("create connection by ds:" + dsName);
		return conProxy;
	}

	public static boolean openSeparate(String appId) {
		SeparateConfg config = getConfig(appId);
		return config.isOpen();
	}

	/**
	 * 获取读库数据源名称，未开启读写分离时返回默认数据源
	 * 
	 * @param dalContext
	 * @return String
	 */
	public static String getReadDsFirst(DALContext dalContext) {
		// With separation closed, reads use the default datasource and the weight setting is never
		// consulted.
		if (!openSeparate(dalContext.getDalDataSource().getAppId()))
			return dalContext.getDalDataSource().getDefaultDs();
		return getReadDs(dalContext);
		
	}

	public static String getReadDs(DALContext dalContext) {
		SeparateConfg config = getConfig( dalContext.getDalDataSource().getAppId());
		WeightMeta<String> weightMeta = config.getWeightMeta();
		if (weightMeta != null) {
			return weightMeta.random();
		}
		// Separation is open but no weightMeta is configured, so no read datasource can be chosen.
		throw new DALRunTimeException("No weight config for " + dalContext.getDalDataSource().getAppId());
	}

	/**
	 * Loads lazily on a cache miss; concurrent misses may each build a config, and the last put
	 * wins.
	 */
	public static SeparateConfg getConfig(String appId) {
		SeparateConfg config = configCache.get(appId);
		if (config == null) {
			initConfig(appId);
		}
		return configCache.get(appId);
	}

	@SuppressWarnings("unchecked")
	private static void initConfig(String appId) {

		// With no map, every setting keeps its default: separation closed, no weights, no skip
		// pattern.
		Map<String, String> configMap = (Map<String, String>) ConfigurationUtils.getAppConfigParam(SEPARATE_CONFIG + appId).getValue();
		SeparateConfg separateConfg = new SeparateConfg();
		if (configMap != null) {
			separateConfg.setOpen("true".equals(configMap.get("open")));
			String weightConf = configMap.get("weightMeta");
			if (weightConf != null && weightConf.trim().length() > 0) {
				// For example, "ds1:3,ds2:1" gives {ds1=3, ds2=1}; an entry without a colon or
				// with a non-integer weight throws here.
				String[] readWeights = weightConf.split(",");
				Map<String, Integer> weightMap = new HashMap<String, Integer>();
				for (String readWeightStr : readWeights) {
					String[] readWeight = readWeightStr.split(":");
					weightMap.put(readWeight[0], Integer.valueOf(readWeight[1]));
				}
				separateConfg.setWeightMeta(WeightMeta.getInstance(weightMap));
			}
			separateConfg.setDirtyReadMode("true".equals(configMap.get("dirtyReadMode")));
			separateConfg.setPerformanceMode("true".equals(configMap.get("performanceMode")));
			String skipTableStr= configMap.get("skipTable");
			if(skipTableStr!=null){
				// For example, "orders, users" becomes
				// "(?ims).*(\b|\s|,)(orders|users)(\b|\s|,).*", which matches SQL mentioning
				// either name as a whole token.
				skipTableStr="(?ims).*(\\b|\\s|,)(" + skipTableStr.trim().replaceAll("\\s", "").replaceAll(",", "|") + ")(\\b|\\s|,).*";
				Pattern skipTable =Pattern.compile(skipTableStr,Pattern.CASE_INSENSITIVE);
				separateConfg.setSkipTable(skipTable);
			}
		}
		// The cache is written only after parsing succeeds, so a failed refresh leaves the
		// previous config in place.
		configCache.put(appId, separateConfg);
	}

	/**
	 * Holds one appId's parsed settings; the flags default to false and the weights and skip
	 * pattern to null.
	 */
	static class SeparateConfg {

		private boolean open = false;

		private WeightMeta<String> weightMeta;
		
		private boolean performanceMode = false;
		
		private boolean dirtyReadMode = false;
		
		private Pattern skipTable;
		

		public boolean isPerformanceMode() {
			return performanceMode;
		}

		public void setPerformanceMode(boolean performanceMode) {
			this.performanceMode = performanceMode;
		}

		public boolean isDirtyReadMode() {
			return dirtyReadMode;
		}

		public void setDirtyReadMode(boolean dirtyReadMode) {
			this.dirtyReadMode = dirtyReadMode;
		}

		public boolean isOpen() {
			return open;
		}

		public void setOpen(boolean open) {
			this.open = open;
		}

		public WeightMeta<String> getWeightMeta() {
			return weightMeta;
		}

		public void setWeightMeta(WeightMeta<String> weightMeta) {
			this.weightMeta = weightMeta;
		}

		public Pattern getSkipTable() {
			return skipTable;
		}

		public void setSkipTable(Pattern skipTable) {
			this.skipTable = skipTable;
		}
	}
}
