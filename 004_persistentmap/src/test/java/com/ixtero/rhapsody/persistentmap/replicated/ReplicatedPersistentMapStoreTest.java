/*
 * Serialises an insert of a 300-byte value and replays it through the replicated store's
 * deserialiser. It then checks that the delegate received the whole value.
 */
package com.ixtero.rhapsody.persistentmap.replicated;

import static org.junit.Assert.assertArrayEquals;

import com.ixtero.rhapsody.persistentmap.spi.PersistentMapStore;
import com.ixtero.rhapsody.replication.spi.ReplicatorServiceImpl;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.Test;

public class ReplicatedPersistentMapStoreTest {

	/** Keeps the last value put. */
	private static final class LastValueStore implements PersistentMapStore {
		byte[] value;

		public byte[] get(int id, byte key) {
			return value;
		}

		public void put(int id, byte key, byte[] value) {
			this.value = value;
		}

		public void remove(int id, byte key) {
		}

		public void close() {
		}

		public void backup(File backupFile) {
		}
	}

	@Test
	public void aSerialisedInsertOfALongValueCarriesTheWholeValue() throws Exception {
		// 300 is more than 255, so a length held in a single byte could not carry it.
		byte[] value = new byte[300];
		new Random(5).nextBytes(value);
		ByteBuffer serialised = new InsertAction(4, (byte) 2, value).serialise();
		// Flip turns the written buffer into one that reads from its start.
		serialised.flip();
		LastValueStore delegate = new LastValueStore();
		ReplicatedPersistentMapStore store = new ReplicatedPersistentMapStore(delegate, new ReplicatorServiceImpl());
		store.deserialise(serialised).execute(store);
		assertArrayEquals(value, delegate.value);
	}
}
