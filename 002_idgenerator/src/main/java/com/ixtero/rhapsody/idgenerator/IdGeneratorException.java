package com.ixtero.rhapsody.idgenerator;

/**
 * Models the situations when an IO error occurs whilst acquiring an Id range from an
 * {@link com.ixtero.rhapsody.idgenerator.IdGeneratorFactory}.
 */
public class IdGeneratorException extends Exception {
    
    public IdGeneratorException(String message) {
        super(message);
    }

    public IdGeneratorException(String text, Throwable cause) {
        super(text, cause);
    }
}
