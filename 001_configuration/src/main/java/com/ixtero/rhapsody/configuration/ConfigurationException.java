/*
 * Checked exception built from a message, or from a message and the cause it wraps, which getCause
 * then returns.
 */
package com.ixtero.rhapsody.configuration;

/**
 * The root of the configuration exceptions.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public static boolean folderFlag;
	public static boolean configFlag;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
