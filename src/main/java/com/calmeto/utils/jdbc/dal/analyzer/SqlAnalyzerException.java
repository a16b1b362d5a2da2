/*
 * Exception for SQL analysis errors. Its constructors pass message and cause straight to
 * DALRunTimeException, and JSqlParserImpl throws it for statements it cannot rewrite.
 */
package com.calmeto.utils.jdbc.dal.analyzer;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;

public class SqlAnalyzerException extends DALRunTimeException{
	
	private static final long serialVersionUID = -6330583609072141889L;

	public SqlAnalyzerException(String message) {
		super(message);
	}

	public SqlAnalyzerException(Throwable cause) {
		super(cause);
	}

	public SqlAnalyzerException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
