/*
 * Builds one response code action per element, picking the plain or the explicit kind from
 * acceptAnyResponseCode and then filling the shared settings. It reads the same attributes
 * SchemeElementSerialiser writes for each action, so a change on either side must be matched on
 * the other.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import static com.ixtero.rhapsody.configuration.messagetracking.spi.XMLSchemeConfigurationSerializer.*;

import com.ixtero.rhapsody.configuration.messagetracking.ActionType;
import com.ixtero.rhapsody.configuration.messagetracking.ExplicitResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Reads response code actions: one with acceptAnyResponseCode applies to every code, any other to its own code.
 */
public class ResponseCodeActionListDeserialiser
	extends ElementListDeserialiser<ResponseCodeActionConfiguration>
{
	public ResponseCodeActionListDeserialiser(JXPathContext context, List<ResponseCodeActionConfiguration> objectList)
	{
		super(context, objectList, RESPONSE_CODE_ACTION_ELEMENT);
	}

	@Override
	protected ResponseCodeActionConfiguration createConfigurationObject(String path)
	throws SchemeSerializationException
	{
		// Required. Boolean.parseBoolean gives false for anything but "true" in any case, so a
		// value such as "yes" makes an explicit action.
		boolean acceptAny = getRequiredBooleanAttributeValue(path, ACCEPT_ANY_RESPONSE_CODE_ATTRIBUTE);
		ResponseCodeActionConfiguration action = acceptAny
			? new BaseResponseCodeActionConfiguration()
			: new BaseExplicitResponseCodeActionConfiguration();
		// The code is optional here: when the attribute is missing, the explicit action's code
		// stays null.
		if (!acceptAny)
		{
			((ExplicitResponseCodeActionConfiguration) action).setCode(getAttributeValue(path, CODE_ATTRIBUTE));
		}
		// The ack type and action are optional, and absence gives null. A value that is present
		// but names no constant throws IllegalArgumentException from valueOf.
		action.setAcknowledgementType(ResponseCodeActionConfiguration.AcknowledgmentType.decodeValue(getAttributeValue(path, ACK_TYPE_ATTRIBUTE)));
		action.setAction(ActionType.decodeValue(getAttributeValue(path, ACTION_ATTRIBUTE)));
		// Both flags are required; a missing one throws SchemeSerializationException.
		action.setResendOriginal(getRequiredBooleanAttributeValue(path, RESEND_ORIGINAL_ATTRIBUTE));
		action.setNotify(getRequiredBooleanAttributeValue(path, NOTIFY_ATTRIBUTE));
		return action;
	}
}
