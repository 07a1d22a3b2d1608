/*
 * Response code action bound to one code, which ResponseCodeActionListDeserialiser sets only when
 * acceptAnyResponseCode is false.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.ExplicitResponseCodeActionConfiguration;

public class BaseExplicitResponseCodeActionConfiguration
	extends BaseResponseCodeActionConfiguration
	implements ExplicitResponseCodeActionConfiguration
{
	private String code;

	@Override
	public void setCode(String code)
	{
		this.code = code;
	}

	@Override
	public String getCode()
	{
		return code;
	}
}
