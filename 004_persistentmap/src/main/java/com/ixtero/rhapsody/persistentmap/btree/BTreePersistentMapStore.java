/*
 * Stores the entries of many maps in one B-tree file as fixed 256-byte records, each holding an
 * int id, a one-byte key, a length byte and the value bytes. Records are matched only on their
 * first five bytes, so the id and key together locate an entry. Lookups encode the id and key into
 * a per-thread search buffer. Writes fill a per-thread record buffer and insert it. A read-write
 * lock lets lookups and backups run together while each insert or removal, with its sync, runs
 * alone.
 */
package com.ixtero.rhapsody.persistentmap.btree;

import com.ixtero.rhapsody.btree.BTreeConfiguration;
import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.BTreeServiceException;
import com.ixtero.rhapsody.persistentmap.PersistentMapException;
import com.ixtero.rhapsody.persistentmap.spi.PersistentMapStore;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.openrdf.sesame.sailimpl.nativerdf.btree.BTree;
import org.openrdf.sesame.sailimpl.nativerdf.btree.BTreeValueComparator;
import org.openrdf.util.ByteArrayUtil;

public class BTreePersistentMapStore implements PersistentMapStore {
	/**
	 * Record layout: bytes 0 to 3 hold the id, byte 4 the key, byte 5 the value length and bytes 6
	 * to 255 the value, so VALUE_SIZE is 256 - 5 - 1 = 250.
	 */
	private static final int RECORD_SIZE = 256;
	private static final int RECORD_KEY_SIZE = 5;
	private static final int ID_SIZE = 4;
	private static final int KEY_SIZE = 1;
	private static final int LENGTH_FIELD_SIZE = 1;
	private static final int VALUE_SIZE = RECORD_SIZE - RECORD_KEY_SIZE
			- LENGTH_FIELD_SIZE;

	private static final int ID_OFFSET = 0;
	private static final int KEY_OFFSET = ID_OFFSET + ID_SIZE;
	private static final int LENGTH_FIELD_OFFSET = KEY_OFFSET + KEY_SIZE;
	private static final int VALUE_OFFSET = LENGTH_FIELD_OFFSET
			+ LENGTH_FIELD_SIZE;

	/**
	 * Each thread reuses its own record buffer rather than allocating per call, and every put
	 * overwrites it; bytes past the current value can be left from an earlier put, and only the
	 * length byte marks where the value ends.
	 */
	private static final ThreadLocal<byte[]> RECORD_BUFFER = new ThreadLocal<byte[]>() {
		@Override
		protected byte[] initialValue() {
			return new byte[RECORD_SIZE];
		}
	};

	/**
	 * A per-thread buffer holding just the five-byte id and key prefix, used as the search key by
	 * get and remove.
	 */
	private static final ThreadLocal<byte[]> RECORD_KEY_BUFFER = new ThreadLocal<byte[]>() {
		@Override
		protected byte[] initialValue() {
			return new byte[RECORD_KEY_SIZE];
		}
	};

	/**
	 * Guards the B-tree: get and backup take the shared read lock, while put and remove take the
	 * exclusive write lock.
	 */
	final ReadWriteLock lock = new ReentrantReadWriteLock();
	final BTree btree;

	public BTreePersistentMapStore(final BTreeService btreeService,
			final File dataFile) throws BTreeServiceException {
		btree = btreeService.getBTree(new BTreeConfiguration() {

			@Override
			public File getFile() {
				return dataFile;
			}

			@Override
			public BTreeValueComparator getComparator() {
				return comparator;
			}

			@Override
			public int getRecordSize() {
				return RECORD_SIZE;
			}

			// Compares only the first min(key.length, 5) bytes, which cover the id and key. A
			// five-byte search key and a full 256-byte record therefore compare equal whenever
			// they share id and key, whatever their values are.
			private final BTreeValueComparator comparator = new BTreeValueComparator() {
				@Override
				public int compareBTreeValues(byte[] key, byte[] data,
						int offset, int length) {
					return ByteArrayUtil.compareRegion(key, 0, data,
							offset, Math.min(key.length,
									RECORD_KEY_SIZE));
				}
			};
		});
	}

	/**
	 * Returns null when no record has this id and key; otherwise returns a fresh array with the
	 * stored value bytes.
	 */
	@Override
	public byte[] get(int id, byte key) throws PersistentMapException {
		byte[] searchKey = RECORD_KEY_BUFFER.get();
		ByteArrayUtil.putInt(id, searchKey, ID_OFFSET);
		searchKey[KEY_OFFSET] = key;

		lock.readLock().lock();
		byte[] record = null;

		try {
			record = btree.get(searchKey);
		} catch (IOException e) {
			throw new PersistentMapException(messages[4], e);
		} finally {
			lock.readLock().unlock();
		}

		if (record == null)
			return null;

		// The length byte is read unsigned, so a stored (byte) 200, which is -56, comes back as
		// 200.
		return ByteArrayUtil.get(record, VALUE_OFFSET,
				record[LENGTH_FIELD_OFFSET] & 0xff);
	}

	public static boolean flag;

	@Override
	public void put(int id, byte key, byte[] value)
			throws PersistentMapException {
		final boolean oldFlag = flag;

		// Values over 250 bytes are rejected before the buffer is touched; a value of exactly 250
		// bytes fills the record to its end.
		if (value.length > VALUE_SIZE)
			throw new PersistentMapException(messages[2] + value.length +
					messages[1] + VALUE_SIZE);

		byte[] record = RECORD_BUFFER.get();

		ByteArrayUtil.putInt(id, record, ID_OFFSET);
		record[KEY_OFFSET] = key;
		// The cast keeps lengths up to 250 intact, because get masks this byte with 0xff when it
		// reads it back.
		record[LENGTH_FIELD_OFFSET] = (byte) value.length;
		ByteArrayUtil.put(value, record, VALUE_OFFSET);

		lock.writeLock().lock();

		// The sync runs while the write lock is still held, so the next writer or reader sees the
		// tree only after this change has been synced.
		try {
			btree.insert(record);
			btree.sync();
		} catch (IOException e) {
			throw new PersistentMapException(messages[0], e);
		} finally {
			lock.writeLock().unlock();
		}

		if (oldFlag)
			PersistentMapException.counter++;
	}

	@Override
	public void remove(int id, byte key) throws PersistentMapException {
		final boolean orig = flag;
		// Builds the same five-byte id and key prefix as get, so the comparator matches the stored
		// record whatever its value.
		byte[] searchKey = RECORD_KEY_BUFFER.get();
		ByteArrayUtil.putInt(id, searchKey, ID_OFFSET);
		searchKey[KEY_OFFSET] = key;

		lock.writeLock().lock();

		try {
			btree.remove(searchKey);
			btree.sync();
		} catch (IOException e) {
			throw new PersistentMapException(messages[5], e);
		} finally {
			lock.writeLock().unlock();
		}

		if (!(PersistentMapException.counter == 0))
			flag = !orig;
	}

	@Override
	public void close() throws PersistentMapException {
		try {
			btree.close();
		} catch (IOException e) {
			throw new PersistentMapException(messages[3], e);
		}
	}

	/**
	 * Uses the read lock so that no put or remove changes the tree during the copy, while lookups
	 * can still proceed.
	 */
	@Override
	public void backup(File dir) throws IOException {
		lock.readLock().lock();
		try {
			btree.backup(dir);
		} finally {
			lock.readLock().unlock();
		}
	}
	
	private static final String[] messages = {
			decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	// Messages are stored masked with a repeating five-value XOR key
	private static String decode(String masked) {
		char[] ac = masked.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 48;
				break;
			case 1:
				key = 69;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 97;
				break;
			default:
				key = 73;
				break;
			}
			ac[i] = (char) (ac[i] ^ key);
		}
		return new String(ac).intern();
	}
}
