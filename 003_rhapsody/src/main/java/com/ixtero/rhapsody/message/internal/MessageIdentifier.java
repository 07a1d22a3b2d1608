/*
 * Identifies a message by a MessageDataIdentifier plus an int sequence id. Several identifiers can
 * share one data identifier and differ only in sequence, which is what createAlias and isAlias
 * deal with. New sequence ids come from one counter shared by all instances in the JVM, starting
 * at 0. The binary form is the data identifier's 12 bytes followed by the 4-byte sequence id, 16
 * in all. Ordering, equality and hashing all combine both parts.
 */
package com.ixtero.rhapsody.message.internal;

import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.openrdf.util.ByteArrayUtil;

public class MessageIdentifier implements Comparable<MessageIdentifier> {

	public static final int META_IDENTIFIER_LENGTH = 12;

	public static final int IDENTIFIER_LENGTH = META_IDENTIFIER_LENGTH + 4;

	private static final AtomicInteger SEQUENCE_IDS = new AtomicInteger();

	private final MessageDataIdentifier messageDataIdentifier;
	private final int sequenceId;

	/**
	 * Reads the data identifier first and the sequence id after it, matching the order serialize
	 * writes them.
	 */
	public MessageIdentifier(final ByteBuffer buffer) {

		this.messageDataIdentifier = new MessageDataIdentifier(buffer);
		this.sequenceId = buffer.getInt();

	}

	public MessageIdentifier(final MessageDataIdentifier messageDataIdentifier) {

		this.messageDataIdentifier = messageDataIdentifier;
		this.sequenceId = SEQUENCE_IDS.getAndIncrement();

	}

	public MessageIdentifier(final int source, final long messageId) {

		this.messageDataIdentifier = new MessageDataIdentifier(source, messageId);
		this.sequenceId = SEQUENCE_IDS.getAndIncrement();

	}

	public MessageIdentifier(final int source, final long messageId, final int sequenceId) {

		this.messageDataIdentifier = new MessageDataIdentifier(source, messageId);
		this.sequenceId = sequenceId;

	}

	/**
	 * The alias shares the data identifier but takes a new sequence id from the counter, so it is
	 * not equal to this one.
	 */
	public MessageIdentifier createAlias() {

		return new MessageIdentifier(messageDataIdentifier);

	}

	/**
	 * Compares only the data identifiers, so it is true for any two identifiers that differ only
	 * in sequence, and also when an identifier is compared with itself.
	 */
	public boolean isAlias(final MessageIdentifier messageIdentifier) {

		return messageDataIdentifier.equals(messageIdentifier.messageDataIdentifier);

	}

	public int getSource() {

		return messageDataIdentifier.getSource();

	}

	public long getMessageId() {

		return messageDataIdentifier.getMessageId();

	}

	/**
	 * Takes the upper 32 bits of the message id; for example, (5L << 32) | 7 gives 5.
	 */
	public int getFileId() {

		return (int) (messageDataIdentifier.getMessageId() >> Integer.SIZE);

	}

	public int getSequenceId() {

		return sequenceId;

	}

	public byte[] getBytes() {

		final byte[] bytes = new byte[IDENTIFIER_LENGTH];

		// The data identifier's bytes go at offset 0 and the sequence id at offset
		// META_IDENTIFIER_LENGTH.
		ByteArrayUtil.put(messageDataIdentifier.getBytes(), bytes, 0);
		ByteArrayUtil.putInt(sequenceId, bytes, META_IDENTIFIER_LENGTH);

		return bytes;

	}

	public void serialize(final ByteBuffer buffer) {

		messageDataIdentifier.serialize(buffer);
		buffer.putInt(sequenceId);

	}

	public MessageDataIdentifier getMessageDataIdentifier() {

		return messageDataIdentifier;

	}

	@Override
	public int compareTo(final MessageIdentifier messageIdentifier) {

		final int compare = messageDataIdentifier.compareTo(messageIdentifier.messageDataIdentifier);

		if (compare == 0) {

			// Identifiers with equal data identifiers are ordered by sequence; sequences 3 and 5
			// give -2.
			return sequenceId - messageIdentifier.sequenceId;

		} else {

			return compare;

		}

	}

	/**
	 * Returns the source, message ID and sequence ID of this identifier,
	 * separated by dots.
	 */
	public String toFormattedString() {

		return new StringBuilder().append(getSource()).append(".").append(getMessageId()).append(".").append(
				getSequenceId()).toString();

	}

	@Override
	public String toString() {

		return messageDataIdentifier.toString() + "." + sequenceId;

	}

	@Override
	public int hashCode() {

		// Uses the same two parts as equals, so equal identifiers hash alike.
		return messageDataIdentifier.hashCode() ^ sequenceId;

	}

	@Override
	public boolean equals(final Object object) {

		return object instanceof MessageIdentifier && sequenceId == ((MessageIdentifier) object).sequenceId
				&& messageDataIdentifier.equals(((MessageIdentifier) object).messageDataIdentifier);

	}

}
