package com.ixtero.rhapsody.persistentmap.spi;

import com.ixtero.rhapsody.persistentmap.PersistentMapException;

import java.io.File;
import java.io.IOException;

/**
 * Every entry is addressed by the pair of id and key, not by key alone.
 */
public interface PersistentMapStore {

	byte[] get(int id, byte key) throws PersistentMapException;

	/**
	 * 
	 * @param id communication point id
	 * @param key map key
	 * @param value map value
	 */
	void put(int id, byte key, byte[] value) throws PersistentMapException;

	void remove(int id, byte key) throws PersistentMapException;
	
	void close() throws PersistentMapException;
	
	/**
	 * Backup reports failure as IOException, not PersistentMapException.
	 */
	void backup(File backupFile) throws IOException;
}
