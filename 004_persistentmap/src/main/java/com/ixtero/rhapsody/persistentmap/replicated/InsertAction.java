/*
 * Replicates a put of one value under an id and a key. When executed, it writes the value straight
 * into the delegate store of the ReplicatedPersistentMapStore it is given. It serialises to a
 * message whose layout ReplicatedPersistentMapStore.deserialise reads back field by field.
 */
package com.ixtero.rhapsody.persistentmap.replicated;

import com.ixtero.rhapsody.persistentmap.PersistentMapException;
import com.ixtero.rhapsody.replication.Action;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

class InsertAction implements Action<ReplicatedPersistentMapStore> {
	private static final long serialVersionUID = -2370188457334447227L;
	private final int id;
	private final byte key;
	private final byte[] value;

	/**
	 * Keeps a reference to the caller's array, so changes made to it before serialise or execute
	 * runs show up in what is sent or stored.
	 */
	InsertAction(final int id, final byte key, final byte[] value) {
		this.id = id;
		this.key = key;
		this.value = value;
	}

	@Override
	public void execute(ReplicatedPersistentMapStore component)
			throws InvocationTargetException {
		try {
			// Goes to the delegate so the write is not replicated a second time; the delegate's
			// own checks, such as the 250-byte value limit of the B-tree store, apply at this
			// point.
			component.delegate.put(id, key, value);
		} catch (PersistentMapException e) {
			throw new InvocationTargetException(e);
		}
	}

	@Override
	public boolean waitForPeers() {
		return true;
	}

	@Override
	public boolean loopback() {
		return true;
	}

	@Override
	public ByteBuffer serialise() {
		final boolean oldFlag = ReplicatedPersistentMapStore.flag;
		// Layout: the ordinal byte, the four-byte id, the key byte, a four-byte value length, then
		// the value. A three-byte value gives 1 + 4 + 1 + 4 + 3 = 13 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 1 + 4 + value.length);
		buffer.put((byte) ActionTypes.INSERT.ordinal());
		buffer.putInt(id);
		buffer.put(key);
		buffer.putInt(value.length);
		buffer.put(value);
		
		if(oldFlag)
			PersistentMapException.counter++;
		
		return buffer;
	}
}
