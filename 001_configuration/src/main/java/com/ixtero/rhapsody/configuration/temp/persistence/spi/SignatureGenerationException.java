/*
 * Marks a signature that can't be generated, as a ConfigurationException subtype that callers can
 * catch on its own.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;

/**
 * Thrown when a signature cannot be generated.
 */
public class SignatureGenerationException extends ConfigurationException
{
    private static final long serialVersionUID = 1325880275831724096L;

    public SignatureGenerationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public SignatureGenerationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
