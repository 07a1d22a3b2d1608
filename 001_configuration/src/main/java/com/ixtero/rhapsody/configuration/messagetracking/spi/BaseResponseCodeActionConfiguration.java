/*
 * Plain mutable holder for one response-code action: the acknowledgment type, the action to take,
 * and whether to resend the original and whether to notify. Nothing is validated or defaulted, so
 * the two object fields stay null and both flags stay false until their setters are called.
 * Getters return exactly what was last set.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.ActionType;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseCodeActionConfiguration;

public class BaseResponseCodeActionConfiguration
	implements ResponseCodeActionConfiguration
{
	private AcknowledgmentType acknowledgementType;
	private ActionType action;
	private boolean resendOriginal;
	private boolean notify;

	@Override
	public void setAcknowledgementType(AcknowledgmentType acknowledgementType)
	{
		this.acknowledgementType = acknowledgementType;
	}
	
	@Override
	public AcknowledgmentType getAcknowledgmentType()
	{
		return acknowledgementType;
	}
	
	@Override
	public void setAction(ActionType action)
	{
		this.action = action;
	}
	
	@Override
	public ActionType getAction()
	{
		return action;
	}

	@Override
	public void setResendOriginal(boolean resendOriginal)
	{
		this.resendOriginal = resendOriginal;
	}

	@Override
	public boolean isResendOriginal()
	{
		return resendOriginal;
	}
	
	@Override
	public void setNotify(boolean notify)
	{
		this.notify = notify;
	}
	
	@Override
	public boolean isNotify()
	{
		return notify;
	}
}
