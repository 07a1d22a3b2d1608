/*
 * A map from single-byte keys to byte-array values whose put, get and remove may each fail with
 * PersistentMapException.
 */
package com.ixtero.rhapsody.persistentmap;

public interface PersistentMap {
	public void put(byte key, byte[] value) throws PersistentMapException;

	public byte[] get(byte key) throws PersistentMapException;

	public void remove(byte key) throws PersistentMapException;
}
