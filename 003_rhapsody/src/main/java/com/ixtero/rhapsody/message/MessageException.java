/*
 * A message failure that, being an IOException, can be thrown and caught wherever IOException is.
 */
package com.ixtero.rhapsody.message;

import java.io.IOException;

public class MessageException extends IOException {

	private static final long serialVersionUID = 6146349520434981453L;

	public MessageException(final String message) {

		super(message);

	}

	public MessageException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
