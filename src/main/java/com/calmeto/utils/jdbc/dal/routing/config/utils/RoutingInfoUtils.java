/*
 * Loads, validates and caches sharding rules per application, and converts column values to the
 * types those rules compare. getRoutingInfo parses XML with XStream, taken from a configured
 * string or a classpath resource. Validation then trims and upper-cases ids and names, and
 * replaces each shard's value range with converted, sorted values. initRoutingInfo turns the
 * result into an upper-cased table-to-rule map stored per appId. getTableRoutingRule reads that
 * map and loads it on a first miss, and a daemon thread started when the class loads reloads every
 * cached appId each minute.
 */
package com.calmeto.utils.jdbc.dal.routing.config.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.calmeto.utils.jdbc.dal.config.ConfigurationUtils;
import com.calmeto.utils.jdbc.dal.routing.RoutingException;
import com.calmeto.utils.jdbc.dal.routing.config.ColumnType;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingConfig;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingInfo;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingRule;
import com.calmeto.utils.jdbc.dal.routing.config.RoutingType;
import com.calmeto.utils.jdbc.dal.routing.config.Shard;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class RoutingInfoUtils {

	/**
	 * Keyed by appId; each value maps an upper-cased table name to its rule. Only appIds already
	 * looked up are present, so only those are refreshed.
	 */
	private static Map<String, Map<String, RoutingRule>> appTableRuleMap = new ConcurrentHashMap<String, Map<String, RoutingRule>>();

	static {
		refreshConfig();
	}

	private static void refreshConfig() {
		// Runs as a daemon, so it won't keep the JVM alive. Any load failure is swallowed, which
		// leaves that app's previous map in place until a later refresh succeeds.
		Thread refreshDaemon = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						// 每分钟刷新一次已加载的配置
						TimeUnit.MINUTES.sleep(1);
						for (String key : appTableRuleMap.keySet()) {
							try {
								initRoutingInfo(key);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}
				}
			}
		});
		refreshDaemon.setDaemon(true);
		refreshDaemon.start();
	}

	/**
	 * Builds a fresh map and puts it in only once it is complete, so readers never see a
	 * half-built mapping. Rule ids and table names were already normalised by validation, so the
	 * lookups match. If two configs name the same table, the later one wins.
	 */
	private static Map<String, RoutingRule> initRoutingInfo(String appId) {
		Map<String, RoutingRule> tableRuleMap = new HashMap<String, RoutingRule>();
		RoutingInfo routingInfo = getRoutingInfo(appId);
		Map<String, RoutingRule> ruleIdMap = new HashMap<String, RoutingRule>();
		for (RoutingRule rule : routingInfo.getRoutingRuleList()) {
			ruleIdMap.put(rule.getId(), rule);
		}
		for (RoutingConfig config : routingInfo.getRoutingConfigList()) {
			tableRuleMap.put(config.getTableName().toUpperCase(),
					ruleIdMap.get(config.getRoutingRuleId()));
		}
		appTableRuleMap.put(appId, tableRuleMap);
		return tableRuleMap;
	}

	/**
	 * Returns null when the table has no configured rule. Upper-casing the name lets 'orders' and
	 * 'ORDERS' find the same rule. Errors from a first load reach the caller; only the background
	 * refresh swallows them.
	 */
	public static RoutingRule getTableRoutingRule(String appId, String tableName) {
		Map<String, RoutingRule> tableRuleMap = appTableRuleMap.get(appId);
		if (tableRuleMap == null) {
			tableRuleMap = initRoutingInfo(appId);
		}
		return tableRuleMap.get(tableName.toUpperCase());
	}

	/**
	 * Brings config range values and runtime parameters to one Comparable form so they compare
	 * alike. Null is refused with RoutingException.
	 */
	public static Comparable<?> convert2Target(Object obj, ColumnType columnType) {
		if (obj == null) {
			throw new RoutingException("routing column express parameter can't be null");
		}
		Comparable<?> target;
		switch (columnType) {
		case NUMBER:
			if (obj instanceof Long) {
				target = (Comparable<?>) obj;
			} else {
				// Other types go through their text form: Integer 7 becomes 7L, while text such as
				// '7.5' makes Long.parseLong throw NumberFormatException.
				target = Long.parseLong(obj.toString());
			}
			break;
		case DATE:
			if (obj instanceof java.util.Date) {
				// A Date is cut to midnight in the default time zone, so every time within one day
				// compares equal to that day's start.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime((java.util.Date) obj);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				target = calendar.getTime();
			} else { // 支持字符串和Date类型
				try {
					// Text holding ':' is taken as date plus time and cut to its first ten
					// characters. A 'yyyy-MM-dd HH:mm:ss' value therefore keeps only its date
					// part.
					target = new SimpleDateFormat("yyyy-MM-dd")
							.parse((obj.toString().indexOf(":") != -1) ? obj.toString().substring(0, 10)
									: obj.toString());
				} catch (ParseException e) {
					throw new RoutingException(String.format("[%s] convert colum to target columnType[%s] failed", obj,
							columnType), e);
				}
			}
			break;
		case STRING:
			if (obj instanceof String) {
				target = (Comparable<?>) obj;
			} else {
				// For example, Long 42 becomes '42'. Ordering is then lexical, so '100' sorts
				// before '42'.
				target = String.valueOf(obj);
			}
			break;
		default:
			throw new RoutingException(String.format("un support routing column Type:%s", columnType));
		}
		return target;
	}

	/**
	 * Builds a new XStream on each call. The wildcard permits deserialising classes under the dal
	 * package, and the aliases map XML element names to classes. RoutingType text goes through
	 * String2RoutingTypeConvert, and the two Shard range fields go through String2ArrayConvert.
	 */
	public static RoutingInfo getRoutingInfo(String appId) {
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypesByWildcard(new String[] { "com.calmeto.utils.jdbc.dal.**" });
		xstream.alias("RoutingInfo", RoutingInfo.class);
		xstream.alias("RoutingRule", RoutingRule.class);
		xstream.alias("RoutingConfig", RoutingConfig.class);
		xstream.alias("RoutingType", RoutingType.class);
		xstream.alias("Shard", Shard.class);
		xstream.registerConverter(new String2RoutingTypeConvert());
		xstream.registerLocalConverter(Shard.class, "valueRange", new String2ArrayConvert());
		xstream.registerLocalConverter(Shard.class, "extraValueRange", new String2ArrayConvert());
		// A non-empty DAL_routingConfig value for the app takes precedence. Otherwise the XML is
		// read from runtimecfg/<appId>-routing-config.xml through the context class loader.
		String configVal = ConfigurationUtils.getWithDefaultVal(appId, "DAL_routingConfig", "");
		RoutingInfo routingInfo = null;
		if (configVal != null && configVal.length() > 0) {
			// 从用户自定义配置获得
			routingInfo = (RoutingInfo) xstream.fromXML(configVal);
		} else {
			InputStream is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("runtimecfg/" + appId + "-routing-config.xml");
			routingInfo = (RoutingInfo) xstream.fromXML(is);
		}
		// 对配置文件进行校验
		validRoutingInfo(routingInfo);
		return routingInfo;
	}

	/**
	 * Rules must be checked first, because that step upper-cases rule ids that the config check
	 * then looks up.
	 */
	private static void validRoutingInfo(RoutingInfo routingInfo) {
		// 校验routing-rule
		validRoutingRule(routingInfo);
		// 校验routing-config
		validRoutingConfig(routingInfo);
	}

	private static void validRoutingRule(RoutingInfo routingInfo) {
		if (routingInfo.getRoutingRuleList() == null || routingInfo.getRoutingRuleList().isEmpty()) {
			throw new RoutingException("no routing rule config!");
		}
		Set<String> idSet = new HashSet<String>();
		for (RoutingRule rule : routingInfo.getRoutingRuleList()) {
			if (rule.getId() == null || rule.getId().trim().length() == 0) {
				throw new RoutingException("routing rule must set id");
			} else {
				// Normalising before the duplicate check means ' r1' and 'R1' count as the same
				// id.
				rule.setId(rule.getId().trim().toUpperCase());
			}
			if (idSet.contains(rule.getId())) {
				throw new RoutingException("routing rule id duplicate,ruleId:" + rule.getId());
			} else {
				idSet.add(rule.getId());
			}
			if (rule.getColumnType() == null) {
				throw new RoutingException("routing rule must set column Type,ruleId:" + rule.getId());
			}
			if (rule.getColumnName() == null || rule.getColumnName().trim().length() == 0) {
				throw new RoutingException("routing rule must set columnName,ruleId:" + rule.getId());
			} else {
				rule.setColumnName(rule.getColumnName().trim().toUpperCase());
			}
			if (rule.getRoutingType() == null) {
				throw new RoutingException("routing rule must set routing Type,ruleId:" + rule.getId());
			}
			if (rule.getShardList() == null || rule.getShardList().isEmpty()) {
				throw new RoutingException("routing rule must set shardList,ruleId:" + rule.getId());
			}

			// The extra column is optional, but when it is set it needs its own column type and
			// routing type. A blank name is cleared to null so that validShards skips the extra
			// range.
			if (rule.getExtraColumnName() != null && rule.getExtraColumnName().trim().length() > 0) {
				rule.setExtraColumnName(rule.getExtraColumnName().trim().toUpperCase());
				if (rule.getExtraColumnType() == null) {
					throw new RoutingException(
							"routing rule when set extra columnName must set extra column Type,ruleId:"
									+ rule.getId());
				}
				if (rule.getExtraRoutingType() == null) {
					throw new RoutingException(
							"routing rule when set extra columnName must set extra routing Type,ruleId:"
									+ rule.getId());
				}
			} else {
				rule.setExtraColumnName(null);
			}

			validShards(rule);
		}
	}

	/**
	 * 校验Shard
	 * 
	 * @param rule
	 */
	private static void validShards(RoutingRule rule) {
		for (Shard shard : rule.getShardList()) {
			shard.setValueRange(validValueRange(shard.getValueRange(), rule.getColumnType(), rule.getRoutingType(),
					rule.getId()));
			if (rule.getExtraColumnName() != null) {
				shard.setExtraValueRange(validValueRange(shard.getExtraValueRange(), rule.getExtraColumnType(),
						rule.getExtraRoutingType(), rule.getId()));
			}
			// 校验dataSource
			if (shard.getDataSource() == null || shard.getDataSource().trim().length() < 1) {
				throw new RoutingException("shard must set datasource,ruleId:" + rule.getId());
			} else {
				shard.setDataSource(shard.getDataSource().trim());
			}
		}
	}

	/**
	 * check并转换值域定义
	 * 
	 * @param value
	 * @param columnType
	 * @param routingType
	 * @param ruleId
	 */
	private static Comparable<?>[] validValueRange(Comparable<?>[] value, ColumnType columnType,
			RoutingType routingType, String ruleId) {
		// Converts every element to the column type and sorts ascending before the routing type
		// checks the range. For example, NUMBER text '30,10,20' becomes [10, 20, 30]. Conversion
		// errors are wrapped with the rule id; errors from validShardRange lie outside the try and
		// propagate unchanged.
		if (value == null || value.length <= 0) {
			throw new RoutingException("routing rule value range can't be empty,ruleId:" + ruleId);
		}
		Comparable<?>[] newValue = new Comparable[value.length];
		try {
			for (int i = 0; i < value.length; i++) {
				newValue[i] = RoutingInfoUtils.convert2Target(value[i], columnType);
			}
			Arrays.sort(newValue);
			value = newValue;
		} catch (Exception e) {
			throw new RoutingException("routing rule value range convert failed,ruleId:" + ruleId, e);
		}
		routingType.validShardRange(value);
		return value;
	}

	private static void validRoutingConfig(RoutingInfo routingInfo) {
		Map<String, RoutingRule> ruleIdMap = new HashMap<String, RoutingRule>();
		for (RoutingRule rule : routingInfo.getRoutingRuleList()) {
			ruleIdMap.put(rule.getId(), rule);
		}
		// Table names and rule ids are trimmed and upper-cased here to match the keys used by
		// initRoutingInfo and getTableRoutingRule. Each config must also name an existing rule.
		for (RoutingConfig config : routingInfo.getRoutingConfigList()) {
			if (config.getTableName() == null || config.getTableName().trim().length() == 0) {
				throw new RoutingException("routing config must set tableName");
			} else {
				config.setTableName(config.getTableName().trim().toUpperCase());
			}
			if (config.getRoutingRuleId() == null || config.getRoutingRuleId().trim().length() == 0) {
				throw new RoutingException("routing config must set routing rule Id");
			} else {
				config.setRoutingRuleId(config.getRoutingRuleId().trim().toUpperCase());
				if (ruleIdMap.get(config.getRoutingRuleId()) == null) {
					throw new RoutingException("routing rule can't find,routingId " + config.getRoutingRuleId());
				}
			}

		}
	}

}
