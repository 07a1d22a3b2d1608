package com.ixtero.rhapsody.configuration.messagetracking;

import java.util.List;

public interface TrackedMessageConfiguration
{
	/**
	 * Defines the request fields to use when calculating the nominated pair 
	 * @param messageControlIdFields
	 */
	public void setMessageControlIdFields(List<String> messageControlIdFields);
	
	/**
	 * 	The message fields to use when calculating the 'nominated pair' for tracked <b>request</b> messages.
	 * 
	 * @return A List of String
	 * 
	 */
	public List<String> getMessageControlIdFields();
	
	/**
	 * Defines if the scheme should accept any response messages.
	 * @param acceptAnyResponseMessage
	 */
	public void setAcceptAnyResponseMessage(boolean acceptAnyResponseMessage);
	
	/**
	 * Determines if the scheme accepts any response message
	 * @return The value
	 */
	public boolean isAcceptAnyResponseMessage();
	
	/**
	 * 	Defines the list of valid response messages tracked by this configuration
	 * @param validResponseMessages
	 * @see #isAcceptAnyResponseMessage()
	 * 
	 */
	public void setValidResponseMessages(List<String> validResponseMessages);
	
	/**
	 * 	The list of valid response messages tracked by this configuration
	 * @return A List of String
	 * 
	 * @see #isAcceptAnyResponseMessage()
	 * 
	 */
	public List<String> getValidResponseMessages();
}
