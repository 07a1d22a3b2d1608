/*
 * A checked exception declared by MessageService.confirmCleanupCandidates, carrying a message and
 * optionally a cause.
 */
package com.ixtero.rhapsody.message.internal;

public class MessageServiceException extends Exception {

	private static final long serialVersionUID = -2842802391635241626L;

	public MessageServiceException(final String message) {

		super(message);

	}

	public MessageServiceException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
