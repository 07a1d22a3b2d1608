package com.ixtero.rhapsody.configuration.messagetracking;

import java.util.List;

/**
 *	A ResponseMessageConfiguration contains the specification of the set of status messages that should be
 *	tracked for the parent {@link SchemeConfiguration}
 * 
 */
public interface ResponseMessageConfiguration
{
	
	/**
	 * Defines the list of valid responses messages tracked by this configuration
	 * @param responseMessages
	 */
	public void setResponseMessages(List<String> responseMessages);
	
	/**
	 * 	The response messages tracked by this scheme.
	 * 
	 * @return A List of String
	 * 
	 */
	public List<String> getResponseMessages();
	
	/**
	 *	Defines the response fields to use when calculating the nominated pair 
	 * 
	 * @param responseControlIdFields List of fields
	 */
	public void setResponseControlIdFields(List<String> responseControlIdFields);

	/**
	 *	The message fields to use when calculating the 'nominated pair' for tracked <b>response</b> messages.
	 * 
	 * @return A List of String
	 * 
	 * @see TrackedMessageConfiguration#getMessageControlIdFields()
	 * 
	 */
	public List<String> getResponseControlIdFields();
	
	/**
	 * Defines the response fields to use when calculating the response code
	 * @param fields
	 */
	public void setResponseCodeFields(List<String> fields);
	
	/**
	 * 	Property used to indicate the message fields to use when calculating the <b>response code</b> for tracked response messages.
	 * 
	 * @return A List of String
	 * 
	 */
	public List<String>  getResponseCodeFields();
}
