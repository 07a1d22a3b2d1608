/*
 * A checked exception with a message and cause for a B-tree that could not be opened.
 */
package com.ixtero.rhapsody.btree;

public class BTreeServiceException extends Exception {

	private static final long serialVersionUID = -4461734318470712042L;

	public BTreeServiceException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
