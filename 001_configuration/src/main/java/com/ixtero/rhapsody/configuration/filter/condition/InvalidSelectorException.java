/*
 * A subtype of ConfigurationException with no state of its own. Its two constructors pass a
 * message, and optionally a cause, straight to the parent, so callers can catch this case on its
 * own.
 */
package com.ixtero.rhapsody.configuration.filter.condition;

import com.ixtero.rhapsody.configuration.ConfigurationException;

public class InvalidSelectorException extends ConfigurationException {
	private static final long serialVersionUID = 3997440065632057125L;

	public InvalidSelectorException(String msg){
		super(msg);
	}
	public InvalidSelectorException(String msg,Throwable cause){
		super(msg,cause);
	}
}
