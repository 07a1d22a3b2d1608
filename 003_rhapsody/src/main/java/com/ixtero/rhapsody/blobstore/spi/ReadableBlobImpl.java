/*
 * Reads one blob back from its location, whose low 32 bits are the index of its first record. The
 * constructor loads that record at once, so a location that does not start a blob fails there.
 * read then hands out each record's data and follows the next-record index until it is -1. getSize
 * walks the same chain reading headers only.
 */
package com.ixtero.rhapsody.blobstore.spi;

import com.ixtero.rhapsody.blobstore.ReadableBlob;
import com.ixtero.rhapsody.blobstore.spi.BlobStoreImpl.StoreFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/**
 * Reads a blob's chain of records to the end of its data.
 */
final class ReadableBlobImpl implements ReadableBlob {

	private final BlobStoreImpl store;
	private final StoreFile storeFile;
	private final long location;
	/**
	 * After load, position is past the header and limit is at the end of this record's data.
	 */
	private final ByteBuffer record;
	/**
	 * The index of the record after the current one, or -1 when the current one is the last.
	 */
	private int nextRecord;
	private boolean open = true;

	ReadableBlobImpl(final BlobStoreImpl store, final StoreFile storeFile, final long location) throws IOException {

		this.store = store;
		this.storeFile = storeFile;
		this.location = location;
		this.record = ByteBuffer.allocate(store.recordSize);
		load((int) location, BlobStoreImpl.FIRST_RECORD);

	}

	/**
	 * Reads the whole record, checks its kind byte and reads the header relatively, leaving
	 * position at 7; a header giving 120 bytes sets the limit to 127.
	 */
	private void load(final int index, final byte kind) throws IOException {

		record.clear();
		store.read(storeFile, index, record);
		record.flip();
		if (record.get() != kind) {
			throw new IOException("No blob at " + location);
		}
		nextRecord = record.getInt();
		record.limit(BlobStoreImpl.HEADER_SIZE + record.getShort());

	}

	@Override
	public long getLocation() {

		return location;

	}

	@Override
	public long getSize() throws IOException {

		// Sums the data lengths from the headers alone, so records of 100, 100 and 20 bytes give
		// 220.
		final ByteBuffer header = ByteBuffer.allocate(BlobStoreImpl.HEADER_SIZE);
		long size = 0;
		int index = (int) location;
		do {
			header.clear();
			store.read(storeFile, index, header);
			index = header.getInt(1);
			size += header.getShort(5);
		} while (index != BlobStoreImpl.NO_RECORD);
		return size;

	}

	@Override
	public int read(final ByteBuffer destination) throws IOException {

		if (!open) {
			throw new ClosedChannelException();
		}
		// This is a loop, not an if, so a loaded record with no data is passed over.
		while (!record.hasRemaining()) {
			if (nextRecord == BlobStoreImpl.NO_RECORD) {
				return -1;
			}
			load(nextRecord, BlobStoreImpl.FOLLOWING_RECORD);
		}
		final int count = Math.min(destination.remaining(), record.remaining());
		final int limit = record.limit();
		// The limit is narrowed because put(ByteBuffer) throws when the record has more left than
		// the destination takes; with 10 bytes of room and 50 left, it copies 10 and keeps 40.
		record.limit(record.position() + count);
		destination.put(record);
		record.limit(limit);
		return count;

	}

	@Override
	public boolean isOpen() {

		return open;

	}

	@Override
	public void close() {

		// Only marks this reader closed; the store's file channel stays open.
		open = false;

	}

}
