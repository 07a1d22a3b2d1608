/*
 * Gives each communication point a map view over the one shared store. The view forwards each put,
 * get and remove with the point's id added, so equal byte keys of different points never meet.
 * Backup and close go straight to the store.
 */
package com.ixtero.rhapsody.persistentmap.spi;

import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointInfo;
import com.ixtero.rhapsody.persistentmap.PersistentMap;
import com.ixtero.rhapsody.persistentmap.PersistentMapException;
import com.ixtero.rhapsody.persistentmap.PersistentMapService;

import java.io.File;
import java.io.IOException;

/**
 * Hands each communication point a map of its own in the one store: its keys are the store's keys under the
 * communication point's id.
 */
public class PersistentMapServiceImpl implements PersistentMapService {

	private final PersistentMapStore store;

	public PersistentMapServiceImpl(PersistentMapStore store) {
		this.store = store;
	}

	@Override
	public PersistentMap getPersistentMap(CommunicationPointInfo communicationPoint) {
		// The id is read once, when the view is made, and the view uses it for all its later
		// calls.
		final int id = communicationPoint.getId();
		return new PersistentMap() {
			@Override
			public void put(byte key, byte[] value) throws PersistentMapException {
				// Since the key is a byte, each point has at most 256 keys.
				store.put(id, key, value);
			}

			@Override
			public byte[] get(byte key) throws PersistentMapException {
				return store.get(id, key);
			}

			@Override
			public void remove(byte key) throws PersistentMapException {
				store.remove(id, key);
			}
		};
	}

	@Override
	public void backup(File directory) throws IOException {
		store.backup(directory);
	}

	public void close() throws PersistentMapException {
		store.close();
	}
}
