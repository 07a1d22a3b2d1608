package com.ixtero.rhapsody.messagedata;

/**
 * Interface for the actual data of a message. Formal concrete implemenations must be defined in terms of either {@link ReadableMessageData} or {@link WritableMessageData}.
 * 
 */
interface MessageData {

	/**
	 * Get the {@link com.ixtero.rhapsody.messagedata.MessageDataIdentifier} of this message data.
	 * 
	 * @return The identifier for this message data
	 */
	MessageDataIdentifier getIdentifier();

	/**
	 * Close any open resources used by this {@link MessageData}.
	 * 
	 * @throws MessageDataException
	 *             if a problem occurs closing the data or any open resources
	 */
	void close() throws MessageDataException;
}
