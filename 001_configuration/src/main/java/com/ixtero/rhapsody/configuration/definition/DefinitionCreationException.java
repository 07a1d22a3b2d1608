package com.ixtero.rhapsody.configuration.definition;

import com.ixtero.rhapsody.configuration.ComponentCreationException;

public class DefinitionCreationException extends ComponentCreationException
{
	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -2493656493472951542L;

	/**
	 * @param message
	 * 			detailed message
	 */
	public DefinitionCreationException(String message)
	{
		super(message);
	}
	
	/**
	 * @param message
	 * 			detailed message
	 * @param e
	 * 			cause as an exception
	 */
	public DefinitionCreationException(String message, Throwable e)
	{
		super(message, e);
	}
}
