/*
 * Opens a new BlobStoreImpl on each call, which creates the configured directory if needed and
 * takes up the store files already there.
 */
package com.ixtero.rhapsody.blobstore.spi;

import com.ixtero.rhapsody.blobstore.BlobStore;
import com.ixtero.rhapsody.blobstore.BlobStoreService;
import com.ixtero.rhapsody.blobstore.Configuration;

import java.io.IOException;

public class BlobStoreServiceImpl implements BlobStoreService {

	@Override
	public BlobStore getBlobStore(final Configuration configuration) throws IOException {

		return new BlobStoreImpl(configuration);

	}

}
