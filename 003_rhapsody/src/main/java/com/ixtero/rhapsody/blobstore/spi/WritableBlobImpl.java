package com.ixtero.rhapsody.blobstore.spi;

import com.ixtero.rhapsody.blobstore.WritableBlob;
import com.ixtero.rhapsody.blobstore.spi.BlobStoreImpl.StoreFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/**
 * Writes a blob into a chain of records of its file: a record is written when it is full and the next one is
 * needed, the last one when the blob is closed.
 */
final class WritableBlobImpl implements WritableBlob {

	private final BlobStoreImpl store;
	private final StoreFile storeFile;
	private final long location;
	private final ByteBuffer record;
	private int index;
	private byte kind = BlobStoreImpl.FIRST_RECORD;
	private boolean open = true;

	WritableBlobImpl(final BlobStoreImpl store, final StoreFile storeFile, final int index) {

		this.store = store;
		this.storeFile = storeFile;
		this.index = index;
		this.location = ((long) storeFile.id << Integer.SIZE) | index;
		this.record = ByteBuffer.allocate(store.recordSize);
		record.position(BlobStoreImpl.HEADER_SIZE);

	}

	@Override
	public long getLocation() {

		return location;

	}

	/** Takes the whole buffer. */
	@Override
	public int write(final ByteBuffer source) throws IOException {

		if (!open) {
			throw new ClosedChannelException();
		}
		final int count = source.remaining();
		while (source.hasRemaining()) {
			if (!record.hasRemaining()) {
				final int next = store.allocateRecord(storeFile);
				writeRecord(next);
				index = next;
				kind = BlobStoreImpl.FOLLOWING_RECORD;
				record.clear().position(BlobStoreImpl.HEADER_SIZE);
			}
			final int length = Math.min(source.remaining(), record.remaining());
			final int limit = source.limit();
			source.limit(source.position() + length);
			record.put(source);
			source.limit(limit);
		}
		return count;

	}

	private void writeRecord(final int next) throws IOException {

		record.put(0, kind).putInt(1, next).putShort(5, (short) (record.position() - BlobStoreImpl.HEADER_SIZE));
		record.clear();
		store.write(storeFile, index, record);

	}

	@Override
	public boolean isOpen() {

		return open;

	}

	/** Writes the last record, forcing the file to disk when the store is so configured. */
	@Override
	public void close() throws IOException {

		if (!open) {
			return;
		}
		open = false;
		try {
			writeRecord(BlobStoreImpl.NO_RECORD);
			if (store.forceOnClose) {
				store.channel(storeFile).force(false);
			}
		} finally {
			store.writerClosed(storeFile);
		}

	}

}
