package com.ixtero.rhapsody.configuration;

/**
 * Exception indicating a problem occurred attempting to instantiate a new component
 *
 */
public class ComponentCreationException extends ConfigurationException {
  
  private static final long serialVersionUID = -661675918803559109L;

  /**
   * Instantiates a new component creation exception with the specific error message
   * @param message the error message
   */
  public ComponentCreationException(String message) {
    super(message);
  }
  
  /**
   * Instantiates a new component creation exception with a root cause exception
   * @param message   the error message
   * @param cause     the exception cause
   */
  public ComponentCreationException(String message, Throwable cause) {
    super(message, cause);
  }

}
