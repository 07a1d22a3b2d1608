package com.ixtero.rhapsody.configuration.persistence.change;

/**
 * Thrown when a change record cannot be applied to the file system.
 */
public class CouldNotApplyChangeException extends Exception {
    private static final long serialVersionUID = -5179376440297125104L;

    public CouldNotApplyChangeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
