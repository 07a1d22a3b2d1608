package com.ixtero.rhapsody.replication;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

/**
 * An action on a replicated component, sent to the peers and, where it loops back, run on the local component.
 */
public interface Action<T> extends Serializable {

	boolean waitForPeers();

	boolean loopback();

	void execute(T component) throws InvocationTargetException;

	/** The action's bytes; the buffer's position is at the end of the data. */
	ByteBuffer serialise();

}
