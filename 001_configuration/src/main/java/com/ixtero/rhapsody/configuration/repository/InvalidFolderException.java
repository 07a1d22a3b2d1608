package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ComponentCreationException;

/**
 * Exception thrown if a Folder cannot be created.
 */
public class InvalidFolderException extends ComponentCreationException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -8654103305484254100L;

    /**
     * Constructor.
     * @param message the exception message.
     */
    public InvalidFolderException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the exception message.
     * @param throwable the source exception.
     */
    public InvalidFolderException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
