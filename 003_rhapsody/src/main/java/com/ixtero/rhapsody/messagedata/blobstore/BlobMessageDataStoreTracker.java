/*
 * Keeps a persistent B-tree of 8-byte records, each pairing a meta file id with a body file id. A
 * record is added each time message data is persisted, and each insert and removal is synced to
 * disk before the method returns. Removing a set of meta file ids drops their pairs, after which
 * the body column of the remaining records gives the body file ids still in use. All access to the
 * B-tree after construction goes through methods synchronized on the tracker.
 */
package com.ixtero.rhapsody.messagedata.blobstore;

import com.ixtero.rhapsody.btree.BTreeConfiguration;
import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.BTreeServiceException;
import com.ixtero.rhapsody.messagedata.MessageDataCreationException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.MessageDataPersistenceListener;
import com.ixtero.rhapsody.messagedata.MessageDataStoreException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openrdf.sesame.sailimpl.nativerdf.btree.BTree;
import org.openrdf.sesame.sailimpl.nativerdf.btree.BTreeIterator;
import org.openrdf.sesame.sailimpl.nativerdf.btree.BTreeValueComparator;
import org.openrdf.util.ByteArrayUtil;

/**
 * Records which body files the messages of each meta file use: a B-tree of (meta file id, body file id) pairs, the
 * file id being the upper 32 bits of a blob location. The listener is told the body data identifier and the meta
 * data identifier it is persisted under.
 */
public final class BlobMessageDataStoreTracker implements MessageDataPersistenceListener {

	/**
	 * Meta file id at bytes 0 to 3 and body file id at bytes 4 to 7, written and read with
	 * ByteArrayUtil.
	 */
	private static final int RECORD_SIZE = 8;

	private final BTree bTree;

	BlobMessageDataStoreTracker(final BTreeService bTreeService, final File directory) throws BTreeServiceException {
		this.bTree = bTreeService.getBTree(new BTreeConfiguration() {
			@Override
			public File getFile() {
				return new File(directory, "tracker");
			}

			@Override
			public BTreeValueComparator getComparator() {
				return new BTreeValueComparator() {
					@Override
					public int compareBTreeValues(byte[] key, byte[] data, int offset, int length) {
						// Compares at most 8 bytes, so a full 8-byte key matches only its exact
						// pair, while a shorter key is compared over its own length only.
						return ByteArrayUtil.compareRegion(key, 0, data, offset, Math.min(key.length, RECORD_SIZE));
					}
				};
			}

			@Override
			public int getRecordSize() {
				return RECORD_SIZE;
			}
		});
	}

	@Override
	public synchronized void messageDataPersisted(MessageDataIdentifier bodyDataIdentifier,
			MessageDataIdentifier metaDataIdentifier) throws MessageDataCreationException {
		final byte[] record = new byte[RECORD_SIZE];
		// Example: a meta message id of 0x0000000300000040 gives file id 3, and with body file 7
		// the record holds the pair (3, 7).
		ByteArrayUtil.putInt(fileId(metaDataIdentifier), record, 0);
		ByteArrayUtil.putInt(fileId(bodyDataIdentifier), record, 4);
		try {
			bTree.insert(record);
			// Synced after each insert so the pair is on disk before this method returns; an I/O
			// failure surfaces as MessageDataCreationException.
			bTree.sync();
		} catch (IOException e) {
			throw new MessageDataCreationException("Could not track the body file of " + metaDataIdentifier, e);
		}
	}

	private static int fileId(MessageDataIdentifier identifier) {
		// The unsigned shift keeps the upper 32 bits without sign extension; upper halves of
		// 0x80000000 and above become negative ints.
		return (int) (identifier.getMessageId() >>> Integer.SIZE);
	}

	synchronized void removeMetaFileIds(Set<Integer> metaFileIds) throws IOException {
		// Records are copied out first, so removals never run against an open iterator; the tree
		// is synced once after all removals.
		for (byte[] record : records()) {
			if (metaFileIds.contains(ByteArrayUtil.getInt(record, 0))) {
				bTree.remove(record);
			}
		}
		bTree.sync();
	}

	synchronized Set<Integer> getLiveBodyFileIds() throws MessageDataStoreException {
		final Set<Integer> bodyFileIds = new HashSet<Integer>();
		try {
			for (byte[] record : records()) {
				// Collected into a set, so a body file shared by several meta files appears once;
				// an empty tree gives an empty set.
				bodyFileIds.add(ByteArrayUtil.getInt(record, 4));
			}
		} catch (IOException e) {
			throw new MessageDataStoreException("Could not read the tracked body files", e);
		}
		return bodyFileIds;
	}

	private List<byte[]> records() throws IOException {
		final List<byte[]> records = new ArrayList<byte[]>();
		final BTreeIterator iterator = bTree.iterateAll();
		try {
			// next returns null once the tree is exhausted; the finally closes the iterator even
			// when reading fails.
			for (byte[] record = iterator.next(); record != null; record = iterator.next()) {
				records.add(record);
			}
		} finally {
			iterator.close();
		}
		return records;
	}

	/** Copies the B-tree into the directory, under the name it has in the tracker directory. */
	public synchronized void backup(File directory) throws IOException {
		// Creates the target directory and any missing parents before the B-tree is copied into
		// it.
		directory.mkdirs();
		bTree.backup(directory);
	}

	synchronized void close() throws IOException {
		bTree.close();
	}
}
