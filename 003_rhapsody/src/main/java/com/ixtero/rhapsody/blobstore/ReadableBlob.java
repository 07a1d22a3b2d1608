/*
 * A readable channel over one stored blob that also gives the blob's location and size.
 */
package com.ixtero.rhapsody.blobstore;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

public interface ReadableBlob extends ReadableByteChannel {

	long getLocation();

	long getSize() throws IOException;

}
