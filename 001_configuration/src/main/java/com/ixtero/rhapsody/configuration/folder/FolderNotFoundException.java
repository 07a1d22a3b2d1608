/*
 * Exception for a folder lookup that fails, carrying a message and optionally a cause; handlers of
 * ComponentNotFoundException also catch it.
 */
package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;

public class FolderNotFoundException extends ComponentNotFoundException {
	private static final long serialVersionUID = 1478131292483235966L;

	public FolderNotFoundException(String message) {
		super(message);
	}

	public FolderNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
