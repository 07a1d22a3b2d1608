/*
 * Gives write access to a new message body as a channel or stream.
 */
package com.ixtero.rhapsody.message;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface WritableBody {

	public WritableByteChannel getChannel();

	public OutputStream getOutputStream();

}
