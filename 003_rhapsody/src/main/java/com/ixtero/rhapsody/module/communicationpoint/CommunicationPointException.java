/*
 * Checked base exception that a communication point's configure and cleanup declare, with a
 * message and optional cause.
 */
package com.ixtero.rhapsody.module.communicationpoint;

public class CommunicationPointException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicationPointException(final String message) {

		super(message);

	}

	public CommunicationPointException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
