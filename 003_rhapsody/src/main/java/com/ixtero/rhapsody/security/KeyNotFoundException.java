/*
 * Subtype of this package's checked SecurityException for a key lookup, with an optional cause.
 */
package com.ixtero.rhapsody.security;

public class KeyNotFoundException extends SecurityException {

	private static final long serialVersionUID = 1L;

	public KeyNotFoundException(final String message) {

		super(message);

	}

	public KeyNotFoundException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
