/*
 * A writable channel for a new blob that gives the location to read it back from.
 */
package com.ixtero.rhapsody.blobstore;

import java.nio.channels.WritableByteChannel;

public interface WritableBlob extends WritableByteChannel {

	long getLocation();

}
