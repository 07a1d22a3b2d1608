package com.ixtero.rhapsody.configuration.persistence.change;

/**
 * Thrown when the changes made to the configuration cannot be described as change records.
 */
public class ChangeRecordGenerationException extends Exception {
    private static final long serialVersionUID = -2638722019516318520L;

    public ChangeRecordGenerationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
