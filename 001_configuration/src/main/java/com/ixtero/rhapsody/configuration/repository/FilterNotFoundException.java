package com.ixtero.rhapsody.configuration.repository;

/**
 * Exception thrown if the filter does not exist.
 */
public class FilterNotFoundException extends ComponentNotFoundException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -6185327258067129488L;

    /**
     * Constructor.
     * @param message the exception message.
     */
    public FilterNotFoundException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the exception message.
     * @param throwable the source exception.
     */
    public FilterNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
