package com.ixtero.rhapsody.configuration.messagetracking;

public interface ExplicitResponseCodeActionConfiguration
	extends ResponseCodeActionConfiguration
{
	/**
	 * Defines the response code that the specified response-code action should apply to
	 * @param code
	 */
	public void setCode(String code);
	
	public String getCode();
}
