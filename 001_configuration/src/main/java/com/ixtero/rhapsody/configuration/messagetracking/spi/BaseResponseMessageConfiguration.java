/*
 * Holds the three string lists of a response-message configuration: the response message names,
 * the fields for the nominated pair, and the fields for the response code. Every list is kept
 * non-null and read-only, and null input becomes an empty list, so callers can iterate any getter
 * without checks.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration;

import java.util.Collections;
import java.util.List;

public class BaseResponseMessageConfiguration
	implements ResponseMessageConfiguration
{
	private List<String> responseMessages;

	private List<String> responseControlIdFields;
	private List<String> responseCodeFields;
	
	public BaseResponseMessageConfiguration()
	{
		// Default our list fields to be immutable empty List objects - so that if only some lists are set, we don't receive NPEs.
		responseCodeFields = responseControlIdFields = responseMessages = Collections.<String>emptyList();
	}

	/* (non-Javadoc)
	 * @see com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration#setResponseMessages(java.util.List)
	 */
	@Override
	public void setResponseMessages(List<String> responseMessages)
	{
		// A null argument resets the list to an immutable empty one instead of storing null, which
		// keeps the getter's non-null rule.
		if (responseMessages == null)
		{
			this.responseMessages = Collections.emptyList();
		}
		else
		{
			// Wraps without copying: the stored list is a live read-only view, so later edits to
			// the caller's list change this configuration too.
			this.responseMessages = Collections.unmodifiableList(responseMessages);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration#getResponseMessages()
	 */
	@Override
	public List<String> getResponseMessages()
	{
		return responseMessages;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration#setResponseControlIdFields(java.util.List)
	 */
	@Override
	public void setResponseControlIdFields(List<String> responseControlIdFields)
	{
		// Same null rule as setResponseMessages: passing null after a two-field list leaves an
		// empty list, and getResponseControlIdFields().size() then returns 0.
		if (responseControlIdFields == null)
		{
			this.responseControlIdFields = Collections.emptyList();
		}
		else
		{
			this.responseControlIdFields = Collections.unmodifiableList(responseControlIdFields);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration#getResponseControlIdFields()
	 */
	@Override
	public List<String> getResponseControlIdFields()
	{
		return responseControlIdFields;
	}

	/* (non-Javadoc)
	 * @see com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration#setResponseCodeFields(java.util.List)
	 */
	@Override
	public void setResponseCodeFields(List<String> responseCodeFields)
	{
		if (responseCodeFields == null)
		{
			this.responseCodeFields = Collections.emptyList();
		}
		else
		{
			// Read-only view: adding to the list returned by getResponseCodeFields throws
			// UnsupportedOperationException, so changes must go through this setter.
			this.responseCodeFields = Collections.unmodifiableList(responseCodeFields);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration#getResponseCodeFields()
	 */
	@Override
	public List<String> getResponseCodeFields()
	{
		return responseCodeFields;
	}

}
