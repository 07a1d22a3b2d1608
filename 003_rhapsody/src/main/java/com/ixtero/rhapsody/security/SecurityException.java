/*
 * Checked base exception of this package; within it, this class shadows the unchecked
 * java.lang.SecurityException.
 */
package com.ixtero.rhapsody.security;

public class SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityException(final String message) {

		super(message);

	}

	public SecurityException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
