package com.calmeto.utils.jdbc.dal;

/**
 * Unchecked exception for every failure raised by the data access layer itself.
 */
public class DALRunTimeException extends RuntimeException {

	private static final long serialVersionUID = 4410216328813337245L;

	public DALRunTimeException(String message) {
		super(message);
	}

	public DALRunTimeException(Throwable cause) {
		super(cause);
	}

	public DALRunTimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
