package com.ixtero.rhapsody.configuration.messagetracking;

import com.ixtero.rhapsody.configuration.definition.DefinitionReference;

import java.util.List;

/**
 * 	A Scheme Configuration contains the properties defining a particular tracking system
 * 
 */
public interface SchemeConfiguration 
	extends Cloneable
{
	/**
	 * Configuration id
	 * 
	 * @return The id
	 */
	public int getId();
	
	/**
	 * @return The GUID of this configuration
	 */
	public String getGuid();

	/**
	 * 	The name of the Tracked Message Scheme
	 * 
	 * @return The scheme's name
	 * 
	 */
	public String getName();
	
	public DefinitionReference getTrackedMessageDefinition();
	
	/**
	 * 	The Message Definition Reference for the tracked response messages.
	 * 
	 * @return The scheme's Definition Reference for the response messages
	 * 
	 * @see #getTrackedMessageDefinition() 
	 * 
	 */
	public DefinitionReference getResponseMessageDefinition();
	

	/**
	 * 	The property for configuring the messages to track by the scheme.
	 * 
	 * @return A List of TrackedMessageConfiguration
	 * 
	 */
	public List<TrackedMessageConfiguration> getTrackedMessageConfigurations();

	/**
	 * 	The property for configuring the response messages to track by the scheme.
	 * 
	 * @return A List of ResponseMessageConfiguration
	 * 
	 */
	public List<ResponseMessageConfiguration> getResponseMessageConfigurations();

	/**
	 * Determine if response messages shall be routed
	 * @return true if shall be routed, false if not
	 */
	public boolean isRouteResponseMessages();
	
	/**
	 * The maximum period of time in seconds to wait for any *response* to 
	 * a message before resending the original message
	 *  
	 * @return The number of seconds
	 * 
	 */
	public int getNoResponseTimeout();

	/**
	 * The maximum number of times a message will be resent because
	 * a corresponding response was not received
	 *  
	 * @return The number of resends
	 * 
	 */
	public int getMaxTimeoutResends();
	
	/**
	 * Specifies the maximum number of times that any type of action will be resent in response to receipt of a response code-action message
	 * 
	 * @return The number of resends
	 */
	public int getMaxResponseCodeActionResends();

	/**
	 * Specifies the delay between resends of response-code action messages
	 * 
	 * @return The delay
	 */
	public int getDelayBetweenResponseCodeActionResends();
	
	/**
	 * Properties controlling the handling of incoming response messages which are successfully matched to an earlier
	 * request.
	 *  
	 * @return A List of ResponseCodeActionConfiguration objects
	 * 
	 */ 
	public List<ResponseCodeActionConfiguration> getResponseCodeActions();

	/**
	 * Property controlling handling of duplicate responses
	 * 
	 * @return The action to take
	 * 
	 */ 
	public ErrorAction getDuplicateResponseAction();

	/**
	 * Property controlling handling of valid responses received after the maximum delay period
	 * has elapsed.
	 *  
	 * @return The action to take
	 * 
	 */ 
	public ErrorAction getLateResponseAction();
	
	
	/**
	 * Property controlling handling of messages for which the maximum number of timeout resends
	 * was reached without a corresponding response being received
	 *  
	 * @return The action to take
	 *  
	 */ 
	public ErrorAction getMaxTimeoutResendsAction();
	
	/**	
	 * Property controlling handling of unrecognised requests and responses message types.
	 *  
	 * @return The action to take
	 */
	public ErrorAction getUnrecognizedMessageAction(); 

	/**
	 * Property controlling handling of unsolicited responses messages. 
	 * 
	 * @return The action to take
	 */
	public ErrorAction getUnsolicitedResponseAction();

	/**
	 * Clone this object
	 * @return A copy of the configuration
	 */
	public Object clone();
}
