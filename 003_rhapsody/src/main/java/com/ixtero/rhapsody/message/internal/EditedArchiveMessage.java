/*
 * Pairs a message identifier with replacement body bytes. The array is stored and returned by
 * reference, so changes through either side are shared.
 */
package com.ixtero.rhapsody.message.internal;

public class EditedArchiveMessage {

	private final MessageIdentifier messageId;
	private final byte[] newBody;

	public EditedArchiveMessage(final MessageIdentifier messageId, final byte[] newBody) {

		this.messageId = messageId;
		this.newBody = newBody;

	}

	public MessageIdentifier getMessageId() {

		return messageId;

	}

	public byte[] getEditedBody() {

		return newBody;

	}

}
