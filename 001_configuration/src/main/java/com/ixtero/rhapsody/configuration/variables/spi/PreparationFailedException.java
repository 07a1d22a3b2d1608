package com.ixtero.rhapsody.configuration.variables.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;

/**
 * An exception indicating that preparing resolved variables failed.
 *
 */
public class PreparationFailedException extends ConfigurationException {
    // ------------------------------------------------------------------ Constants
    private static final long serialVersionUID = 6381143658481441914L;

    // ------------------------------------------------------------------ Constructors

    /**
     * Construct a new <tt>PreparationFailedException</tt> instance.
     *
     * @param message The exception message.
     */
    public PreparationFailedException(String message) {
        super(message);
    }

    /**
     * Construct a new <tt>PreparationFailedException</tt> instance with a sub-exception.
     *
     * @param message The nested message.
     * @param cause   The sub-exception cause.
     */
    public PreparationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
