package com.ixtero.rhapsody.replication.spi;

import com.ixtero.rhapsody.replication.Action;
import com.ixtero.rhapsody.replication.Replicable;
import com.ixtero.rhapsody.replication.ReplicationException;
import com.ixtero.rhapsody.replication.Replicator;
import com.ixtero.rhapsody.replication.ReplicatorService;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

/**
 * The replicator of a single node: there are no peers to send to or wait for. Each action is serialised once so
 * that its size is checked, and an action that loops back is run on the local component itself.
 */
public class ReplicatorServiceImpl implements ReplicatorService {

	public static final int MAXIMUM_SERIALISED_ACTION_SIZE = 65536;

	@Override
	public <T> Replicator<T> createReplicator(final Replicable<T> replicable) {

		return new Replicator<T>() {

			@Override
			public void replicate(final Action<T> action) throws ReplicationException {

				synchronized (replicable) {
					ByteBuffer serialised = action.serialise();
					serialised.flip();
					if (serialised.remaining() > MAXIMUM_SERIALISED_ACTION_SIZE) {
						throw new ReplicationException("Serialised action of " + serialised.remaining() + " bytes is too large");
					}
					if (action.loopback()) {
						try {
							action.execute(replicable.getComponent());
						} catch (InvocationTargetException e) {
							throw new ReplicationException("Action failed on the local node", e.getCause());
						}
					}
				}

			}

			@Override
			public int getMaximumSerialisedActionSize() {

				return MAXIMUM_SERIALISED_ACTION_SIZE;

			}

		};

	}

}
