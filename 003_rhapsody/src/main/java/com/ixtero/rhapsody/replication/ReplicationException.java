/*
 * Checked exception for a failed replication, such as a serialised action that exceeds the size
 * limit.
 */
package com.ixtero.rhapsody.replication;

public class ReplicationException extends Exception {

	private static final long serialVersionUID = 3521547346155683151L;

	public ReplicationException(final String message) {

		super(message);

	}

	public ReplicationException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
