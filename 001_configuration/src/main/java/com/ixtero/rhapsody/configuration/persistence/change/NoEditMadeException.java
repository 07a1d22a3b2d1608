package com.ixtero.rhapsody.configuration.persistence.change;

/**
 * Thrown when an edit record is asked for a file that already holds the new content.
 */
public class NoEditMadeException extends Exception {
    private static final long serialVersionUID = 7290634531876262841L;
}
