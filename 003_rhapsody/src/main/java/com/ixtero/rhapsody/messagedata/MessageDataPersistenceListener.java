package com.ixtero.rhapsody.messagedata;

/**
 * Interface that a service can implemented in order to be notified when message data has been pesisted.
 * 
 * @see MessageDataStore
 * 
 */
public interface MessageDataPersistenceListener {

	/**
	 * Notifies the listener that message data identified by
	 * <code>messageDataIdentifier</code> has been persisted and can be read from the {@link MessageDataStore} by its
	 * persisted identifier.
	 * 
	 * @param messageDataIdentifier
	 *            the message data identifier that the message data is promoted from
	 * @param persistedMessageDataIdentifier
	 *            the message data identifier that the message data is persisted under
	 * @throws MessageDataCreationException
	 *             if a problem occurs notifying the listener
	 */
	void messageDataPersisted(MessageDataIdentifier messageDataIdentifier,
			MessageDataIdentifier persistedMessageDataIdentifier) throws MessageDataCreationException;
}
