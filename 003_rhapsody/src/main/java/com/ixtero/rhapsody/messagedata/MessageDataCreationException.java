package com.ixtero.rhapsody.messagedata;

/**
 * Exception when creating a new {@link MessageData}.
 * 
 * @see MessageDataStoreException
 * 
 */
public class MessageDataCreationException extends MessageDataStoreException {
	private static final long serialVersionUID = -3769782923571314947L;

	/**
	 * Constructs a new <code>MessageDataCreationException</code> with the given exception message.
	 * 
	 * @param message
	 *            the exception message
	 */
	public MessageDataCreationException(String message) {
		super(message);
	}

	/**
	 * Constructs a new <code>MessageDataCreationException</code> with the given exception message and cause.
	 * 
	 * @param message
	 *            the exception message
	 * @param cause
	 *            the cause
	 */
	public MessageDataCreationException(String message, Throwable cause) {
		super(message, cause);
	}

}
