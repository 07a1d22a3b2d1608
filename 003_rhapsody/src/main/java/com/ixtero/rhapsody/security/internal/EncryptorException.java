/*
 * Checked exception that the encryptor throws, carrying a message and, where there is one, the
 * underlying cause.
 */
package com.ixtero.rhapsody.security.internal;

public class EncryptorException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptorException(final String message) {

		super(message);

	}

	public EncryptorException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
