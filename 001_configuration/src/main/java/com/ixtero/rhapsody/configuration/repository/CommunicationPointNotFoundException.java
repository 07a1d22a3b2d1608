package com.ixtero.rhapsody.configuration.repository;

/**
 * Exception thrown if the communication point does not exist.
 */
public class CommunicationPointNotFoundException extends ComponentNotFoundException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 9115171102507509224L;

    /**
     * Constructor.
     * @param message the exception message.
     */
    public CommunicationPointNotFoundException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the exception message.
     * @param throwable the source exception.
     */
    public CommunicationPointNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
