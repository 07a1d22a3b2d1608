/*
 * Checks through a running Engine that persistent maps are kept apart per communication point,
 * survive a restart, and can be read back from a backup copy. Each test writes through the
 * engine's PersistentMapService, stops the engine, then reads the values again, either from a new
 * Engine on the same data folder or from a BTreePersistentMapStore opened directly on the backup.
 */
package com.ixtero.rhapsody.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.btree.spi.BTreeServiceImpl;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointInfo;
import com.ixtero.rhapsody.persistentmap.PersistentMap;
import com.ixtero.rhapsody.persistentmap.PersistentMapException;
import com.ixtero.rhapsody.persistentmap.btree.BTreePersistentMapStore;

import java.io.File;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentMapJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Minimal CommunicationPointInfo; the tests vary only the id, and the name is "cp" plus the
	 * id, so id 1 gives "cp1".
	 */
	static CommunicationPointInfo communicationPoint(final int id) {
		return new CommunicationPointInfo() {
			public int getId() {
				return id;
			}

			public String getName() {
				return "cp" + id;
			}

			public Logger getLogger() {
				return Logger.getLogger(getName());
			}

			public Logger getLogger(String category) {
				return Logger.getLogger(category);
			}
		};
	}

	@Test
	public void eachCommunicationPointKeepsItsOwnValuesAcrossARestart() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		PersistentMap first = engine.getPersistentMapService().getPersistentMap(communicationPoint(1));
		PersistentMap second = engine.getPersistentMapService().getPersistentMap(communicationPoint(2));
		first.put((byte) 7, "one".getBytes());
		// Both points use key 7, and after the restart point 1 must still read "one" and point 2
		// "two", so keys must not collide across points.
		second.put((byte) 7, "two".getBytes());
		first.put((byte) 8, "gone".getBytes());
		first.remove((byte) 8);
		assertNull(first.get((byte) 8));
		// A 300-byte value is expected to be refused with PersistentMapException, while the
		// 250-byte value below is accepted and later read back whole, so the size limit lies
		// between the two.
		try {
			first.put((byte) 9, new byte[300]);
			fail();
		} catch (PersistentMapException expected) {
		}
		first.put((byte) 9, new byte[250]);
		// The first engine is stopped before a second one is opened on the same data folder.
		engine.stop();

		engine = new Engine(data);
		first = engine.getPersistentMapService().getPersistentMap(communicationPoint(1));
		assertArrayEquals("one".getBytes(), first.get((byte) 7));
		assertArrayEquals(new byte[250], first.get((byte) 9));
		assertArrayEquals("two".getBytes(), engine.getPersistentMapService().getPersistentMap(communicationPoint(2)).get((byte) 7));
		// The removal of key 8 must survive the restart, not only the puts.
		assertNull(first.get((byte) 8));
		engine.stop();
	}

	@Test
	public void backupOpensWithTheSameValues() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		engine.getPersistentMapService().getPersistentMap(communicationPoint(3)).put((byte) 1, "kept".getBytes());
		File backup = folder.newFolder();
		engine.getPersistentMapService().backup(backup);
		engine.stop();

		// The backup holds the map under the base name "map", and the store is read by the raw
		// point id, here 3.
		BTreePersistentMapStore copy = new BTreePersistentMapStore(new BTreeServiceImpl(), new File(backup, "map"));
		assertArrayEquals("kept".getBytes(), copy.get(3, (byte) 1));
		copy.close();
	}
}
