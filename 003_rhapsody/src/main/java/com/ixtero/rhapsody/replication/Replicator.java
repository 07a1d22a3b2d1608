package com.ixtero.rhapsody.replication;

/**
 * Replicates the actions of one component.
 */
public interface Replicator<T> {

	void replicate(Action<T> action) throws ReplicationException;

	int getMaximumSerialisedActionSize();

}
