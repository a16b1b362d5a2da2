/*
 * Checks a SQL string against audit rules configured for the data source's app id, each mapping a
 * pattern to a level. Every matching rule is logged, and a level of "1" blocks the SQL by throwing
 * DALRunTimeException. If loading the rules throws, no check is done.
 */
package com.calmeto.utils.jdbc.dal.utils;

import com.calmeto.utils.jdbc.dal.DALDataSource;
import com.calmeto.utils.jdbc.dal.DALRunTimeException;
import com.calmeto.utils.jdbc.dal.config.ConfigParam;
import com.calmeto.utils.jdbc.dal.config.ConfigurationUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuditUtils {

	private static final String AUDIT_SQL_PREFIX = "DAL_AUDIT_SQL_";

	public static void check(DALDataSource dalDataSource, String sql) throws Error, Exception {
		String appId = dalDataSource.getAppId();
		Map<String, String> checkList = null;
		try {
			ConfigParam configParam = ConfigurationUtils.getAppConfigParam(AUDIT_SQL_PREFIX
					+ appId);
			checkList = (Map<String, String>) configParam.getValue();
		} catch (Exception e) {
			return;
		}
		if (checkList != null) {
			for (Map.Entry<String, String> entry : checkList.entrySet()) {
				String sqlPattern = entry.getKey();
				// 先字面匹配
				boolean match = sqlPattern.equals(sql);
				if (!match) {
					// 再正则匹配
					try {
						// The flags make the regex case-insensitive, multiline and dot-all; an
						// invalid pattern throws and is treated as no match.
						Pattern p = Pattern.compile("(?ims)" + sqlPattern);
						Matcher m = p.matcher(sql);
						if (m.find()) {
							match = true;
						}
					} catch (Exception e) {
					}
				}
				Object value = entry.getValue();
				if (match) {
					dalDataSource.getDalLog().warn("block sql:{},pattern:{},level:{}",
							sql, entry.getKey(), entry.getValue());
					// Other levels only warn, and later rules are still checked.
					if (value.equals("1")) {
						throw new DALRunTimeException("DAL block sql:" + sql + ", pattern:"
								+ entry.getKey() + ", level:" + entry.getValue());
					}
				}
			}
		}
	}

}
