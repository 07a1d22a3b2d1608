/*
 * Checked exception for a component type that cannot create an instance, optionally carrying the
 * cause.
 */
package com.ixtero.rhapsody.module;

public class ComponentTypeCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ComponentTypeCreationException(final String message) {

		super(message);

	}

	public ComponentTypeCreationException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
