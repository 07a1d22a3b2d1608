/*
 * Checked exception raised by scheme serialization, optionally keeping the underlying cause for
 * diagnosis.
 */
package com.ixtero.rhapsody.configuration.messagetracking;

public class SchemeSerializationException
	extends Exception
{
	private static final long serialVersionUID = -2828587816717924094L;

	public SchemeSerializationException(String message)
	{
		super(message);
	}
	
	public SchemeSerializationException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
