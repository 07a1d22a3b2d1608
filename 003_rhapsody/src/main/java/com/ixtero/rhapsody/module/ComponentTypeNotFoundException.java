/*
 * Checked exception for a registry lookup that finds no component type under the requested id.
 */
package com.ixtero.rhapsody.module;

public class ComponentTypeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ComponentTypeNotFoundException(final String message) {

		super(message);

	}

	public ComponentTypeNotFoundException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
