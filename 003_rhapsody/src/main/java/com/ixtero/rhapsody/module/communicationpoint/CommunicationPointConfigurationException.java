/*
 * A CommunicationPointException subtype, so any handler for the base exception also catches it; it
 * carries a message and an optional cause.
 */
package com.ixtero.rhapsody.module.communicationpoint;

public class CommunicationPointConfigurationException extends CommunicationPointException {

	private static final long serialVersionUID = 1L;

	public CommunicationPointConfigurationException(final String message) {

		super(message);

	}

	public CommunicationPointConfigurationException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
