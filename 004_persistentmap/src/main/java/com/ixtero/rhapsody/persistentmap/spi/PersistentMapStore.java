package com.ixtero.rhapsody.persistentmap.spi;

import com.ixtero.rhapsody.persistentmap.PersistentMapException;

import java.io.File;
import java.io.IOException;

/**
 * Every entry is addressed by the pair of key and type, not by key alone.
 */
public interface PersistentMapStore {

	byte[] get(int key, byte type) throws PersistentMapException;

	/**
	 * 
	 * @param key map key
	 * @param type map type
	 * @param value map value
	 */
	void put(int key, byte type, byte[] value) throws PersistentMapException;

	void remove(int key, byte type) throws PersistentMapException;
	
	void close() throws PersistentMapException;
	
	/**
	 * Backup reports failure as IOException, not PersistentMapException.
	 */
	void backup(File backupFile) throws IOException;
}
