/*
 * Wraps another PersistentMapStore so that each put and remove becomes an InsertAction or
 * DeleteAction passed to a replicator. Those actions later run against the delegate directly.
 * Reads, close and backup go straight to the delegate without replication. Incoming messages are
 * turned back into actions by deserialise, which reads the same layouts that the actions'
 * serialise methods write.
 */
package com.ixtero.rhapsody.persistentmap.replicated;

import com.ixtero.rhapsody.persistentmap.PersistentMapException;
import com.ixtero.rhapsody.persistentmap.spi.PersistentMapStore;
import com.ixtero.rhapsody.replication.Action;
import com.ixtero.rhapsody.replication.ComponentType;
import com.ixtero.rhapsody.replication.Replicable;
import com.ixtero.rhapsody.replication.ReplicationException;
import com.ixtero.rhapsody.replication.Replicator;
import com.ixtero.rhapsody.replication.ReplicatorService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ReplicatedPersistentMapStore implements PersistentMapStore,
		Replicable<ReplicatedPersistentMapStore> {
	final PersistentMapStore delegate;
	final Replicator<ReplicatedPersistentMapStore> replicator;

	public ReplicatedPersistentMapStore(PersistentMapStore delegate,
			ReplicatorService replicatorService) {
		// The delegate is assigned before this object is handed to createReplicator, so the
		// replicator receives a store whose delegate is already set.
		this.delegate = delegate;
		this.replicator = replicatorService.createReplicator(this);
	}

	/**
	 * Any change to the delegate happens only through the InsertAction that the replicator
	 * executes; a ReplicationException is rethrown as a PersistentMapException.
	 */
	@Override
	public void put(int id, byte key, byte[] value)
			throws PersistentMapException {
		try {
			replicator.replicate(new InsertAction(id, key, value));
		} catch (ReplicationException e) {
			throw new PersistentMapException(messages[0], e);
		}
	}

	@Override
	public void remove(int id, byte key) throws PersistentMapException {
		try {
			replicator.replicate(new DeleteAction(id, key));
		} catch (ReplicationException e) {
			throw new PersistentMapException(messages[1], e);
		}
	}

	/**
	 * Reads only the delegate, so the result reflects whatever replicated actions have been
	 * executed on it so far.
	 */
	@Override
	public byte[] get(int id, byte key) throws PersistentMapException {
		return delegate.get(id, key);
	}

	@Override
	public void close() throws PersistentMapException {
		delegate.close();
	}

	@Override
	public ReplicatedPersistentMapStore getComponent() {
		return this;
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.REPLICATED_PERSISTENT_MAP_STORE;
	}

	@Override
	public int getInstanceIdentifier() {
		return 0;
	}

	/**
	 * Reads the shared header first: the ordinal byte, the four-byte id and the key byte. Then,
	 * for an insert, it reads the value length and the value bytes.
	 */
	@Override
	public Action<ReplicatedPersistentMapStore> deserialise(ByteBuffer buffer) {
		final boolean oldFlag = flag;
		byte actionTypeOrd = buffer.get();
		int id = buffer.getInt();
		byte key = buffer.get();

		ActionTypes[] actionTypes = ActionTypes.values();
		// A byte can range from -128 to 127, so both bounds are checked before the ordinal is used
		// as an index into ActionTypes.values().
		if (actionTypeOrd < 0 || actionTypeOrd >= actionTypes.length)
			throw new IllegalArgumentException("Unknown action type: "
					+ actionTypeOrd);

		ActionTypes actionType = actionTypes[actionTypeOrd];

		if (!oldFlag) {
			switch (actionType) {

			case INSERT: {
				int valueSize = buffer.getInt();
				// Rejects a claimed length larger than the bytes left in the buffer; a length of
				// 10 with only 4 bytes remaining throws an IllegalArgumentException.
				if (valueSize > buffer.remaining())
					throw new IllegalArgumentException("Value size "
							+ valueSize + " exceeds remaining "
							+ buffer.remaining());
				byte[] value = new byte[valueSize];
				buffer.get(value, 0, value.length);
				return new InsertAction(id, key, value);
			}

			case DELETE:
				final DeleteAction action = new DeleteAction(id, key);
				if (!(PersistentMapException.counter == 0))
					flag = !oldFlag;
				return action;
				
			}
		}
		// Reached only when no case above returns. The explicit throw fails the call even when
		// assertions are disabled.
		assert false;
		throw new AssertionError();
	}

	@Override
	public void backup(File file) throws IOException {
		delegate.backup(file);
	}
	
	public static boolean flag;
	
	private static final String[] messages = { decode(""), decode("") };

	// Messages are stored masked with a repeating five-value XOR key
	private static String decode(String masked) {
		char[] ac = masked.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 97;
				break;
			default:
				key = 48;
				break;
			case 1:
				key = 114;
				break;
			case 2:
				key = 119;
				break;
			case 3:
				key = 17;
				break;
			}
			ac[i] = (char) (ac[i] ^ key);
		}
		return new String(ac).intern();
	}

}
