package com.ixtero.rhapsody.messagedata;

/**
 * An exception that occurs when using a {@link MessageData} instance.
 * 
 * @see MessageData
 * 
 */
public class MessageDataException extends Exception {
	private static final long serialVersionUID = -4754957887941610998L;

	/**
	 * Constructs a new <code>MessageDataException</code> with the given exception message.
	 * 
	 * @param message
	 *            the exception message
	 */
	public MessageDataException(String message) {
		super(message);
	}

	/**
	 * Constructs a new <code>MessageDataException</code> with the given exception message and cause.
	 * 
	 * @param message
	 *            the exception message
	 * @param cause
	 *            the cause
	 */
	public MessageDataException(String message, Throwable cause) {
		super(message, cause);
	}

}
