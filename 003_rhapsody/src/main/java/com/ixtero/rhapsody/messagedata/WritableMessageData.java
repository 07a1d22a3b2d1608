package com.ixtero.rhapsody.messagedata;

import java.nio.channels.WritableByteChannel;

/**
 * Interface for read-write message data.
 * 
 * @see MessageData
 * 
 * @param <T> is the type of the message store
 */
public interface WritableMessageData<T extends MessageDataStore<T>> extends MessageData {

	/**
	 * Get the writable channel for the actual data of the message.
	 * 
	 * @return a {@link WritableByteChannel} for access to the message data
	 */
	WritableByteChannel getWritableByteChannel();

}
