package com.ixtero.rhapsody.blobstore;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Blobs kept in files of fixed-size records. A blob's location is a long whose upper 32 bits are its file id.
 */
public interface BlobStore {

	boolean hasStoreFile(int fileId);

	ReadableBlob getReadableBlob(long location) throws IOException;

	WritableBlob allocateWritableBlob() throws IOException;

	void close() throws IOException;

	/** A new, modifiable map of the files that are full and no longer written to, by file id. */
	Map<Integer, File> getCleanupCandidates();

	/** Deletes those files and returns the ones deleted, in a modifiable list. */
	List<File> confirmCleanupCandidates(Map<Integer, File> candidates);

	void backup(File directory) throws IOException;

}
