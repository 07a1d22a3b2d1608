/*
 * Builds a Replicator for each replicable component's actions.
 */
package com.ixtero.rhapsody.replication;

public interface ReplicatorService {

	<T> Replicator<T> createReplicator(Replicable<T> replicable);

}
