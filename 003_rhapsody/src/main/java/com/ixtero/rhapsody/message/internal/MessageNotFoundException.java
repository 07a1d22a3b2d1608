/*
 * A MessageException subtype that MessageService.getMessage declares for a failed lookup, taking a
 * message and optionally a cause.
 */
package com.ixtero.rhapsody.message.internal;

import com.ixtero.rhapsody.message.MessageException;

public class MessageNotFoundException extends MessageException {

	private static final long serialVersionUID = -2842802391635241626L;

	public static int tally = 0;

	public MessageNotFoundException(final String message) {

		super(message);

	}

	public MessageNotFoundException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
