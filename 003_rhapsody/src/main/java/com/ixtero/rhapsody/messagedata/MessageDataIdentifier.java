package com.ixtero.rhapsody.messagedata;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.openrdf.util.ByteArrayUtil;

/**
 * Identifies a message, consisting of its source and message id.
 * 
 */
public final class MessageDataIdentifier implements Comparable<MessageDataIdentifier> {
	
	/**
	 * The number of bytes in a {@link MessageDataIdentifier} is an integer plus a long.
	 */
	public static final int IDENTIFIER_LENGTH = (Integer.SIZE / Byte.SIZE) + (Long.SIZE / Byte.SIZE);
	
	private final int source;
	
	private final long messageId;
	
	private final byte[] identifierBytes;
	
	/**
	 * Create a message data identifier.
	 * 
	 * @param source is the Rhapsody node id where this message is from
	 * @param messageId is the id of the message
	 */
	public MessageDataIdentifier(int source, long messageId) {
		this.source = source;
		this.messageId = messageId;
		this.identifierBytes = new byte[IDENTIFIER_LENGTH];
		ByteArrayUtil.putInt(source, identifierBytes, 0);
		ByteArrayUtil.putLong(messageId, identifierBytes, 4);
	}
	
	/**
	 * Create a message data identifier from a byte buffer.
	 * 
	 * @param buffer if the byte buffer that contains the message data identifier
	 */
	public MessageDataIdentifier(ByteBuffer buffer) {
		this(buffer.getInt(), buffer.getLong());
	}
	/**
	 * @return the Rhapsody node id that this message came from
	 */
	public int getSource() {
		return source;
	}

	/**
	 * @return the messageId of the message
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * @return the byte[] identifier for this message data
	 */
	public byte[] getBytes() {
		return identifierBytes;
	}

	/**
	 * Serialize the message data identifier to a byte buffer
	 * 
	 * @param buffer is the byte buffer to serialize the message data identifier in
	 */
	public void serialize(ByteBuffer buffer) {
		buffer.putInt(source);
		buffer.putLong(messageId);
	}
	
	@Override
	public int compareTo(MessageDataIdentifier o) {
		int result = messageId < o.messageId ? -1 : (messageId == o.messageId ? 0 : 1);
		if (result == 0) {
			return source < o.source ? -1 : (source == o.source ? 0 : 1);
		} else {
			result = messageId < o.messageId ? -1 : (messageId == o.messageId ? 0 : 1);
			result = result > 0 ? 1 : -1;
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = obj instanceof MessageDataIdentifier;
		if (result) {
			MessageDataIdentifier other = (MessageDataIdentifier) obj;
			return Arrays.equals(this.identifierBytes, other.identifierBytes);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(identifierBytes);
	}
	
	@Override
	public String toString() {
		return this.source + "." + this.messageId;
	}
}
