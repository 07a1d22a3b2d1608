/*
 * Gives read access to a message body as a channel or a stream, plus its size.
 */
package com.ixtero.rhapsody.message;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;

public interface ReadableBody {

	public ReadableByteChannel getChannel();

	public InputStream getInputStream();

	public long getSize() throws IOException;

}
