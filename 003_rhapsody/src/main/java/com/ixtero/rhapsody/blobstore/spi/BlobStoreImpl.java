package com.ixtero.rhapsody.blobstore.spi;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

import com.ixtero.rhapsody.blobstore.BlobStore;
import com.ixtero.rhapsody.blobstore.Configuration;
import com.ixtero.rhapsody.blobstore.ReadableBlob;
import com.ixtero.rhapsody.blobstore.WritableBlob;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Blobs in the files of one directory, each file named by its file id (1, 2, ...) and the configured extension; other
 * files there are not the store's. A blob is a chain of records in one file, each record starting with a header: its
 * kind (first or following), the index of the next record (or -1) and the length of its data. New blobs start in the
 * newest file until it has its number of records; a blob still being written goes on in its own file, so a file is
 * finished when a newer file has been started and none of its blobs is open. The newest file is never finished, so
 * its file id is not given out again.
 */
final class BlobStoreImpl implements BlobStore {

	private static final Logger LOG = Logger.getLogger(BlobStoreImpl.class);

	static final int HEADER_SIZE = 7;

	static final byte FIRST_RECORD = 1;

	static final byte FOLLOWING_RECORD = 2;

	static final int NO_RECORD = -1;

	final int recordSize;
	final boolean forceOnClose;
	private final File directory;
	private final String extension;
	private final int numberOfRecords;
	private final TreeMap<Integer, StoreFile> files = new TreeMap<Integer, StoreFile>();
	private StoreFile currentFile;
	private int lastFileId;

	BlobStoreImpl(final Configuration configuration) throws IOException {

		this.directory = configuration.getDirectory();
		this.extension = configuration.getExtension();
		this.numberOfRecords = configuration.getNumberOfRecords();
		this.recordSize = configuration.getRecordSize();
		this.forceOnClose = configuration.forceOnClose();

		directory.mkdirs();
		final File[] found = directory.listFiles();
		if (found == null) {
			throw new IOException("Not a directory: " + directory);
		}
		for (final File file : found) {
			final int fileId = toFileId(file);
			if (fileId > 0) {
				final StoreFile storeFile = new StoreFile(fileId, file);
				storeFile.records = (int) ((file.length() + recordSize - 1) / recordSize);
				files.put(fileId, storeFile);
			}
		}
		// blobs go on in the newest file; the older ones were left when they were full
		if (!files.isEmpty()) {
			lastFileId = files.lastKey();
			currentFile = files.get(lastFileId);
		}

	}

	private int toFileId(final File file) {

		final String name = file.getName();
		if (!file.isFile() || !name.endsWith(extension)) {
			return 0;
		}
		final String number = name.substring(0, name.length() - extension.length());
		try {
			final int fileId = Integer.parseInt(number);
			return fileId > 0 && number.equals(Integer.toString(fileId)) ? fileId : 0;
		} catch (NumberFormatException e) {
			return 0;
		}

	}

	@Override
	public synchronized boolean hasStoreFile(final int fileId) {

		return files.containsKey(fileId);

	}

	@Override
	public ReadableBlob getReadableBlob(final long location) throws IOException {

		final StoreFile storeFile;
		synchronized (this) {
			storeFile = files.get((int) (location >>> Integer.SIZE));
		}
		if (storeFile == null) {
			throw new FileNotFoundException("No store file for the blob at " + location);
		}
		return new ReadableBlobImpl(this, storeFile, location);

	}

	@Override
	public synchronized WritableBlob allocateWritableBlob() throws IOException {

		if (currentFile == null || currentFile.records >= numberOfRecords) {
			final StoreFile storeFile = new StoreFile(lastFileId + 1, new File(directory, (lastFileId + 1) + extension));
			channel(storeFile);
			lastFileId = storeFile.id;
			files.put(storeFile.id, storeFile);
			currentFile = storeFile;
		}
		currentFile.writers++;
		return new WritableBlobImpl(this, currentFile, currentFile.records++);

	}

	synchronized int allocateRecord(final StoreFile storeFile) {

		return storeFile.records++;

	}

	synchronized void writerClosed(final StoreFile storeFile) {

		storeFile.writers--;

	}

	synchronized FileChannel channel(final StoreFile storeFile) throws IOException {

		if (storeFile.deleted) {
			throw new FileNotFoundException("Deleted: " + storeFile.file);
		}
		if (storeFile.channel == null) {
			storeFile.channel = FileChannel.open(storeFile.file.toPath(), READ, WRITE, CREATE);
		}
		return storeFile.channel;

	}

	/** Reads the record into the buffer from its position to its limit. */
	void read(final StoreFile storeFile, final int record, final ByteBuffer buffer) throws IOException {

		final FileChannel channel = channel(storeFile);
		final long position = (record & 0xFFFFFFFFL) * recordSize - buffer.position();
		while (buffer.hasRemaining()) {
			if (channel.read(buffer, position + buffer.position()) < 0) {
				throw new EOFException("No record " + record + " in " + storeFile.file);
			}
		}

	}

	void write(final StoreFile storeFile, final int record, final ByteBuffer buffer) throws IOException {

		final FileChannel channel = channel(storeFile);
		final long position = (record & 0xFFFFFFFFL) * recordSize - buffer.position();
		while (buffer.hasRemaining()) {
			channel.write(buffer, position + buffer.position());
		}

	}

	@Override
	public synchronized void close() throws IOException {

		for (final StoreFile storeFile : files.values()) {
			if (storeFile.channel != null) {
				storeFile.channel.close();
				storeFile.channel = null;
			}
		}

	}

	@Override
	public synchronized Map<Integer, File> getCleanupCandidates() {

		final Map<Integer, File> candidates = new HashMap<Integer, File>();
		for (final StoreFile storeFile : files.values()) {
			if (storeFile != currentFile && storeFile.writers == 0) {
				candidates.put(storeFile.id, storeFile.file);
			}
		}
		return candidates;

	}

	@Override
	public synchronized List<File> confirmCleanupCandidates(final Map<Integer, File> candidates) {

		final List<File> deleted = new ArrayList<File>();
		for (final Integer fileId : candidates.keySet()) {
			final StoreFile storeFile = files.get(fileId);
			if (storeFile == null) {
				continue;
			}
			if (storeFile.channel != null) {
				try {
					storeFile.channel.close();
				} catch (IOException e) {
					LOG.warn("Could not close " + storeFile.file, e);
				}
				storeFile.channel = null;
			}
			if (storeFile.file.delete()) {
				storeFile.deleted = true;
				files.remove(fileId);
				if (storeFile == currentFile) {
					currentFile = null;
				}
				deleted.add(storeFile.file);
			}
		}
		return deleted;

	}

	@Override
	public synchronized void backup(final File backupDirectory) throws IOException {

		backupDirectory.mkdirs();
		for (final StoreFile storeFile : files.values()) {
			Files.copy(storeFile.file.toPath(), new File(backupDirectory, storeFile.file.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}

	}

	/** A file of the store: its records given out so far and its blobs still being written. */
	static final class StoreFile {

		final int id;
		final File file;
		FileChannel channel;
		int records;
		int writers;
		boolean deleted;

		StoreFile(final int id, final File file) {

			this.id = id;
			this.file = file;

		}

	}

}
