/*
 * Gives callers a distinct ConfigurationException type to catch; it adds no state, and both
 * constructors pass their arguments straight to the parent.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;

public class InconsistentSignatureException extends ConfigurationException {

    private static final long serialVersionUID = -4504497288234893165L;

    public InconsistentSignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public InconsistentSignatureException(String message) {
        super(message);
    }

}
