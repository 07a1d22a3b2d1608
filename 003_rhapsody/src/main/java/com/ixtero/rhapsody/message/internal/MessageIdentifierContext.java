package com.ixtero.rhapsody.message.internal;

/**
 * Exposes the root, parent and own identifiers of a message.
 */
public interface MessageIdentifierContext {

	public MessageIdentifier getRootMessageIdentifier();

	public MessageIdentifier getParentMessageIdentifier();

	public MessageIdentifier getMessageIdentifier();

}
