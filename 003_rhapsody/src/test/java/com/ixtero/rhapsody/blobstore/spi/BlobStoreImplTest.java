/*
 * Exercises the blob store through its service with a tiny layout of four 16-byte records per
 * file, so that a few writes fill a file. Each test writes, closes the store, then opens a new one
 * over the same directory to check what the files kept. The assertions read a location's upper 32
 * bits as the number of the file the blob starts in.
 */
package com.ixtero.rhapsody.blobstore.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.blobstore.BlobStore;
import com.ixtero.rhapsody.blobstore.Configuration;
import com.ixtero.rhapsody.blobstore.ReadableBlob;
import com.ixtero.rhapsody.blobstore.WritableBlob;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlobStoreImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Records of 16 bytes, 4 to a file, no extension (as the hidden one is at run time). */
	private BlobStore open(final File directory) throws IOException {
		return new BlobStoreServiceImpl().getBlobStore(new Configuration() {
			public File getDirectory() { return directory; }
			public String getExtension() { return ""; }
			public boolean forceOnClose() { return true; }
			public int getNumberOfRecords() { return 4; }
			public short getRecordSize() { return 16; }
		});
	}

	/**
	 * Fills the array with i * seed cut to a byte, so each seed gives its own pattern: seed 3
	 * gives 0, 3, 6, 9 and so on.
	 */
	private static byte[] bytes(int length, int seed) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (i * seed);
		}
		return bytes;
	}

	/**
	 * Reads through a 5-byte buffer until read returns -1, so blobs come back in pieces that do
	 * not line up with their 16-byte records. The result is sized from getSize, so that size is
	 * checked as well.
	 */
	private static byte[] read(BlobStore store, long location) throws IOException {
		ReadableBlob blob = store.getReadableBlob(location);
		ByteBuffer buffer = ByteBuffer.allocate((int) blob.getSize());
		ByteBuffer small = ByteBuffer.allocate(5);
		while (blob.read(small) != -1) {
			small.flip();
			buffer.put(small);
			small.clear();
		}
		blob.close();
		return buffer.array();
	}

	@Test
	public void blobsSpanManyRecordsOfTheirOwnFileAndAreReadBackWhole() throws Exception {
		File directory = folder.newFolder();
		BlobStore store = open(directory);
		WritableBlob first = store.allocateWritableBlob();
		// 60 bytes are enough to take all four records of file 1, which the next comment relies
		// on.
		first.write(ByteBuffer.wrap(bytes(60, 3)));
		// the first file has its 4 records now, so a new blob starts the second while the first goes on in its own
		WritableBlob second = store.allocateWritableBlob();
		second.write(ByteBuffer.wrap(bytes(9, 5)));
		// The first blob goes on after the second has begun, so the two writers must keep separate
		// positions. It now holds 100 bytes.
		first.write(ByteBuffer.wrap(bytes(40, 7)));
		second.close();
		first.close();
		assertEquals(1, first.getLocation() >>> 32);
		assertEquals(2, second.getLocation() >>> 32);
		store.close();

		store = open(directory);
		// The expected array is the 60 bytes of seed 3 followed, at offset 60, by the 40 bytes of
		// seed 7.
		byte[] expected = Arrays.copyOf(bytes(60, 3), 100);
		System.arraycopy(bytes(40, 7), 0, expected, 60, 40);
		assertArrayEquals(expected, read(store, first.getLocation()));
		assertArrayEquals(bytes(9, 5), read(store, second.getLocation()));
		try {
			// A location one past a blob's start is not a blob start and must be refused.
			store.getReadableBlob(second.getLocation() + 1);
			fail();
		} catch (IOException expectedException) {
		}
		store.close();
	}

	@Test
	public void onlyItsOwnFilesThatAreFullAndNoLongerWrittenAreCleanupCandidates() throws Exception {
		File directory = folder.newFolder();
		File foreign = new File(directory, "tracker.dat");
		File padded = new File(directory, "07");
		assertTrue(foreign.createNewFile() && padded.createNewFile());
		BlobStore store = open(directory);
		assertFalse(store.hasStoreFile(7));
		WritableBlob open = store.allocateWritableBlob();
		open.write(ByteBuffer.wrap(bytes(80, 1)));
		// The open blob has used up file 1, so this empty blob goes to file 2.
		store.allocateWritableBlob().close();
		// File 1 is full, but its blob is still open, so nothing may be offered.
		assertEquals(Collections.emptyMap(), store.getCleanupCandidates());
		open.close();
		assertEquals(Collections.singleton(1), store.getCleanupCandidates().keySet());

		// Confirming deletes file 1 and returns it, and leaves the foreign file and the
		// zero-padded file alone.
		assertEquals(Arrays.asList(new File(directory, "1")), store.confirmCleanupCandidates(store.getCleanupCandidates()));
		assertFalse(store.hasStoreFile(1));
		assertTrue(store.hasStoreFile(2));
		assertTrue(foreign.exists() && padded.exists());
		store.close();

		// after a restart the second file is still written to, and as the newest it is not offered even when full
		store = open(directory);
		// File 2 already holds one empty blob, so these three take its remaining records and fill
		// it.
		for (int i = 0; i < 3; i++) {
			WritableBlob blob = store.allocateWritableBlob();
			assertEquals(2, blob.getLocation() >>> 32);
			blob.close();
		}
		assertEquals(Collections.emptyMap(), store.getCleanupCandidates());
		store.close();
	}
}
