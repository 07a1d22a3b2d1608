/*
 * Gives a blob store for a configuration; opening it may fail with IOException.
 */
package com.ixtero.rhapsody.blobstore;

import java.io.IOException;

public interface BlobStoreService {

	BlobStore getBlobStore(Configuration configuration) throws IOException;

}
