package com.ixtero.rhapsody.messagedata;

/**
 * An exception that occurs when using a {@link MessageDataStore} instance.
 * 
 * @see MessageDataStore,MessageData
 * 
 */
public class MessageDataStoreException extends Exception {
	
	private static final long serialVersionUID = 8798207026367001177L;

	/**
	 * Constructs a new <code>MessageDataStoreException</code> with the given exception message.
	 * 
	 * @param message
	 *            the exception message
	 */
	public MessageDataStoreException(String message) {
		super(message);
	}

	/**
	 * Constructs a new <code>MessageDataStoreException</code> with the given exception message and cause.
	 * 
	 * @param message
	 *            the exception message
	 * @param cause
	 *            the cause
	 */
	public MessageDataStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
