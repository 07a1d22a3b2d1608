/*
 * Checked exception for text that cannot be read back as a scheme or as delivery agent globals.
 */
package com.ixtero.rhapsody.notification;

public class SerialisationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerialisationException(final String message) {

		super(message);

	}

	public SerialisationException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
