package com.ixtero.rhapsody.messagedata;

/**
 * Exception when looking for a {@link MessageData}.
 * 
 * @see MessageDataStoreException
 * 
 */
public class MessageDataNotFoundException extends MessageDataStoreException {
	private static final long serialVersionUID = -4613378849299445025L;
	
	private final transient MessageDataIdentifier messageDataIdentifier;
	
	private static final String MESSAGE_PART = decode("");

	/**
	 * Decodes a string stored XOR-encoded with a repeating five-value key.
	 */
	private static String decode(String encoded) {
		final int[] key = { 120, 69, 28, 89, 15 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}

	/**
	 * Constructs a new <code>MessageDataNotFoundException</code> with the given exception message.
	 * 
	 * @param messageDataIdentifier
	 *            is the identification of the message data that was not found
	 * @param message
	 *            the exception message
	 */
	public MessageDataNotFoundException(MessageDataIdentifier messageDataIdentifier, String message) {
		super(message);
		this.messageDataIdentifier = messageDataIdentifier;
	}
	
	/**
	 * Constructs a new <code>MessageDataNotFoundException</code> with the given exception message and cause.
	 * 
	 * @param messageDataIdentifier
	 *            is the identification of the message data that was not found
	 * @param message
	 *            the exception message
	 * @param cause the cause
	 */
	public MessageDataNotFoundException(MessageDataIdentifier messageDataIdentifier, String message, Throwable cause) {
		super(message, cause);
		this.messageDataIdentifier = messageDataIdentifier;
	}

	/**
	 * @return the messageDataIdentifier
	 */
	public MessageDataIdentifier getMessageDataIdentifier() {
		return messageDataIdentifier;
	}
	
	@Override
	public String getMessage() {
		return "[" + messageDataIdentifier.toString() + MESSAGE_PART + super.getMessage();
	}

}
