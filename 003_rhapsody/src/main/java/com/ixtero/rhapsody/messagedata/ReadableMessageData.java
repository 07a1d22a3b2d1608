package com.ixtero.rhapsody.messagedata;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Interface for read-only message data.
 * 
 * @see MessageData
 * 
 */
public interface ReadableMessageData extends MessageData {

	/**
	 * Get readable byte channel for the actual data of the message.
	 * 
	 * @return a {@link ReadableByteChannel} for access to the message data
	 */
	ReadableByteChannel getReadableByteChannel();

	/**
	 * Gets the size of this message data file.
	 * 
	 * @return the file size
	 * @throws IOException
	 *             if a problem occurs reading the file
	 */
	long getSize() throws IOException;

}
