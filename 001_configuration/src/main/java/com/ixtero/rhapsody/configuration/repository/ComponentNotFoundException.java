package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.ConfigurationException;

/**
 * Abstract exception thrown when accessing a component by unique identifier when it does not exist.
 */
public class ComponentNotFoundException extends ConfigurationException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -14316426516806108L;

    /**
     * Constructor.
     * @param message the exception message.
     */
    public ComponentNotFoundException(String message) {
        super(message);
    }
    /**
     * Constructor.
     * @param message the exception message.
     * @param throwable the source exception.
     */
    public ComponentNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
