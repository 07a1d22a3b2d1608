package com.ixtero.rhapsody.messagedata;

/**
 * Generic interface for a store (repository) of message data.
 * 
 * @param <T>
 *            is the type of the message store
 */
public interface MessageDataStore<T extends MessageDataStore<T>> {
	
	/**
	 * @param fileId is the id of the meta data file
	 * @return true if the store has a meta data file with the corresponding file id
	 */
	boolean hasMetaDataFile(int fileId);

	/**
	 * Get the meta data for an identifier within the store.
	 * 
	 * @param messageDataIdentifier
	 *            identifies the stored meta-data
	 * 
	 * @return the meta-data (if any) in the store
	 * @throws MessageDataNotFoundException
	 *             if the meta-data could not be found
	 */
	ReadableMessageData getMetaData(MessageDataIdentifier messageDataIdentifier) throws MessageDataNotFoundException;

	/**
	 * Allocate new meta-data space in the store.
	 * 
	 * @return writeable meta data
	 * @throws MessageDataCreationException
	 *             if there is a problem to create the new meta data
	 */
	WritableMessageData<T> createMetaData() throws MessageDataCreationException;

	/**
	 * Get body data for an identifier within the store.
	 * 
	 * @param messageDataIdentifier
	 *            identifies the stored body-data
	 * 
	 * @return the body data (if any) in the store
	 * @throws MessageDataNotFoundException
	 *             if the body data could not be found
	 */
	ReadableMessageData getBodyData(MessageDataIdentifier messageDataIdentifier) throws MessageDataNotFoundException;

	/**
	 * Allocate new body data space in the store.
	 * 
	 * @return writeable body data
	 * @throws MessageDataCreationException
	 *             if there is a problem to create the new body data
	 */
	WritableMessageData<T> createBodyData() throws MessageDataCreationException;

	/**
	 * Close the store.
	 * 
	 * @throws MessageDataStoreException
	 *             if there is a problem to close the data stores
	 */
	void close() throws MessageDataStoreException;

}
