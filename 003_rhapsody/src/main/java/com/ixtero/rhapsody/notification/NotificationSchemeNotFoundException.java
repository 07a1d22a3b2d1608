/*
 * Checked exception raised when a notification scheme lookup or delete finds no scheme under the
 * given id.
 */
package com.ixtero.rhapsody.notification;

public class NotificationSchemeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotificationSchemeNotFoundException(final String message) {

		super(message);

	}

	public NotificationSchemeNotFoundException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
