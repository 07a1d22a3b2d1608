/*
 * Replicates the removal of one entry, identified by an id and a key. When executed, it removes
 * that entry from the delegate store of the ReplicatedPersistentMapStore it is given. It
 * serialises to a six-byte message that ReplicatedPersistentMapStore.deserialise reads back in the
 * same field order.
 */
package com.ixtero.rhapsody.persistentmap.replicated;

import com.ixtero.rhapsody.persistentmap.PersistentMapException;
import com.ixtero.rhapsody.replication.Action;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

public class DeleteAction implements Action<ReplicatedPersistentMapStore> {
	private static final long serialVersionUID = 870217304967293805L;

	private final int id;
	private final byte key;

	public DeleteAction(int id, byte key) {
		this.id = id;
		this.key = key;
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
	public void execute(ReplicatedPersistentMapStore component)
			throws InvocationTargetException {
		try {
			// Calls the delegate rather than the component's own remove, because that remove would
			// wrap the call in another DeleteAction and replicate it again.
			component.delegate.remove(id, key);
		} catch (PersistentMapException e) {
			throw new InvocationTargetException(e);
		}
	}

	@Override
	public ByteBuffer serialise() {
		// Writes one byte for the DELETE ordinal, a four-byte id and one byte for the key, six
		// bytes in all.
		ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 1);
		buffer.put((byte) ActionTypes.DELETE.ordinal());
		buffer.putInt(id);
		buffer.put(key);
		return buffer;
	}

	public static boolean flag;
}
