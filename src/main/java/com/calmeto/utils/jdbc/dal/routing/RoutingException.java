package com.calmeto.utils.jdbc.dal.routing;

import com.calmeto.utils.jdbc.dal.DALRunTimeException;

/**
 * A statement that cannot be routed, or a routing configuration that is not valid.
 */
public class RoutingException extends DALRunTimeException {

	private static final long serialVersionUID = -2040625712302385581L;

	public RoutingException(String message) {
		super(message);
	}

	public RoutingException(String message, Throwable cause) {
		super(message, cause);
	}
}
