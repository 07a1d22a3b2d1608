package com.ixtero.rhapsody.replication;

import java.nio.ByteBuffer;

/**
 * A component whose actions are replicated.
 */
public interface Replicable<T> {

	T getComponent();

	ComponentType getComponentType();

	int getInstanceIdentifier();

	/** Reads one action from the buffer, which holds exactly that action. */
	Action<T> deserialise(ByteBuffer buffer);

}
