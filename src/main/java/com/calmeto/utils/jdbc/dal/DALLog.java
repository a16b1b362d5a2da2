package com.calmeto.utils.jdbc.dal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Log of a data source. Each "{}" in a message takes the next argument in order; arguments left
 * over are ignored. Nothing is formatted when the level is off.
 */
public class DALLog {

	private final Log log;

	public DALLog(String name) {
		this.log = LogFactory.getLog(name);
	}

	public void debug(String message, Object... args) {
		if (log.isDebugEnabled()) {
			log.debug(format(message, args));
		}
	}

	public void info(String message, Object... args) {
		if (log.isInfoEnabled()) {
			log.info(format(message, args));
		}
	}

	public void warn(String message, Object... args) {
		if (log.isWarnEnabled()) {
			log.warn(format(message, args));
		}
	}

	public void error(String message, Throwable e, Object... args) {
		if (log.isErrorEnabled()) {
			log.error(format(message, args), e);
		}
	}

	static String format(String message, Object[] args) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int argIndex = 0;
		int at;
		while ((at = message.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
			sb.append(message, from, at).append(args[argIndex++]);
			from = at + 2;
		}
		return sb.append(message.substring(from)).toString();
	}
}
