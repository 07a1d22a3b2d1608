/*
 * Checked exception that a filter's configure and delete methods declare, with an optional cause.
 */
package com.ixtero.rhapsody.module.filter;

public class FilterException extends Exception {

	private static final long serialVersionUID = 1L;

	public FilterException(final String message) {

		super(message);

	}

	public FilterException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
