/*
 * A checked exception for persistent map operations, built with a message alone or with a message
 * plus the cause, such as an IOException from storage.
 */
package com.ixtero.rhapsody.persistentmap;

public class PersistentMapException extends Exception {
	private static final long serialVersionUID = -1469256424272187703L;
	public static int counter;

	public PersistentMapException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistentMapException(String message) {
		super(message);
	}
}
