package com.ixtero.rhapsody.configuration.repository;

/**
 * Exception thrown if the route does not exist.
 */
public class RouteNotFoundException extends ComponentNotFoundException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 2563531777764618328L;

    /**
     * Constructor.
     * @param message the exception message.
     */
    public RouteNotFoundException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * @param message the exception message.
     * @param throwable the source exception.
     */
    public RouteNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
