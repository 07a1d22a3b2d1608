package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ComponentCreationException;

/**
 * Exception thrown if a Filter cannot be created.
 */
public class InvalidFilterException extends ComponentCreationException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 3008844225450101850L;

    /**
     * Constructor.
     * @param message the exception message.
     */
    public InvalidFilterException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the exception message.
     * @param throwable the source exception.
     */
    public InvalidFilterException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
