package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ComponentCreationException;

/**
 * Exception thrown if a Route cannot be created.
 */
public class InvalidRouteException extends ComponentCreationException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 5821660522512484606L;

    /**
     * Constructor.
     * @param message the exception message.
     */
    public InvalidRouteException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the exception message.
     * @param throwable the source exception.
     */
    public InvalidRouteException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
