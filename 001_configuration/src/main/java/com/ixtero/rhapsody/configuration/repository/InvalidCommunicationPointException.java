package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ComponentCreationException;

/**
 * Exception thrown if a Communication Point cannot be created.
 */
public class InvalidCommunicationPointException extends ComponentCreationException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1253940191441512158L;

    /**
     * Constructor.
     * @param message the exception message.
     */
    public InvalidCommunicationPointException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the exception message.
     * @param throwable the source exception.
     */
    public InvalidCommunicationPointException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
