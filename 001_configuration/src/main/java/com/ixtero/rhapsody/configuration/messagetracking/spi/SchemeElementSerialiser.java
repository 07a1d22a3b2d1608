/*
 * Fills the scheme element it is given with child elements in a fixed order: identity attributes,
 * the two definition references, tracked and response message infos, resend settings, response
 * code actions and error actions. Every child is created through the constructor's document and
 * appended at once by appendElement. setAttribute drops null values, so an absent value becomes a
 * missing attribute instead of the text "null". Element and attribute names come from
 * XMLSchemeConfigurationSerializer, the same constants the deserialisers use.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import static com.ixtero.rhapsody.configuration.messagetracking.spi.XMLSchemeConfigurationSerializer.*;

import com.ixtero.rhapsody.configuration.definition.DefinitionReference;
import com.ixtero.rhapsody.configuration.messagetracking.ErrorAction;
import com.ixtero.rhapsody.configuration.messagetracking.ExplicitResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.ExplicitTrackedMessageConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseCodeActionConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.TrackedMessageConfiguration;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes one scheme configuration into its scheme element, in the form that SchemeElementDeserialiser reads.
 */
public class SchemeElementSerialiser
	extends AbstractSchemeConfigurationElementSerialiser
{
	public SchemeElementSerialiser(Document document)
	{
		super(document);
	}

	@Override
	public void serialiseElement(Object configurationObject, Element element)
	{
		SchemeConfiguration scheme = (SchemeConfiguration) configurationObject;
		setAttribute(element, ID_ATTRIBUTE, scheme.getGuid());
		setAttribute(element, ENGINE_ID_ATTRIBUTE, scheme.getId());
		setAttribute(element, NAME_ATTRIBUTE, scheme.getName());

		// A null definition writes no element at all, not an empty one.
		appendDefinition(element, TRACKED_MESSAGE_DEFINITION_ELEMENT, scheme.getTrackedMessageDefinition());
		appendDefinition(element, RESPONSE_MESSAGE_DEFINITION_ELEMENT, scheme.getResponseMessageDefinition());

		Element trackedMessageInfos = appendElement(element, TRACKED_MESSAGE_INFOS_ELEMENT);
		for (TrackedMessageConfiguration trackedMessage : scheme.getTrackedMessageConfigurations())
		{
			Element info = appendElement(trackedMessageInfos, TRACKED_MESSAGE_INFO_ELEMENT);
			// Kind is decided by type. trackAnyNonResponseMessage is true exactly when the
			// configuration is not explicit, and only explicit ones get a tracked messages list.
			boolean explicit = trackedMessage instanceof ExplicitTrackedMessageConfiguration;
			setAttribute(info, TRACK_ANY_NON_RESPONSE_MESSAGE_ATTRIBUTE, !explicit);
			setAttribute(info, ACCEPT_ANY_RESPONSE_MESSAGE_ATTRIBUTE, trackedMessage.isAcceptAnyResponseMessage());
			if (explicit)
			{
				appendList(info, TRACKED_MESSAGES_ELEMENT, MESSAGE_ELEMENT, NAME_ATTRIBUTE, ((ExplicitTrackedMessageConfiguration) trackedMessage).getTrackedMessages());
			}
			// Lists are always written. An empty one gives a list element with no items, which
			// reads back as an empty list because count() is zero.
			appendList(info, MESSAGE_CONTROL_ID_ELEMENT, FIELD_ELEMENT, PATH_ATTRIBUTE, trackedMessage.getMessageControlIdFields());
			appendList(info, RESPONSE_MESSAGES_ELEMENT, MESSAGE_ELEMENT, NAME_ATTRIBUTE, trackedMessage.getValidResponseMessages());
		}

		Element responseMessageInfos = appendElement(element, RESPONSE_MESSAGE_INFOS_ELEMENT);
		for (ResponseMessageConfiguration responseMessage : scheme.getResponseMessageConfigurations())
		{
			Element info = appendElement(responseMessageInfos, RESPONSE_MESSAGE_INFO_ELEMENT);
			appendList(info, RESPONSE_MESSAGES_ELEMENT, MESSAGE_ELEMENT, NAME_ATTRIBUTE, responseMessage.getResponseMessages());
			appendList(info, RESPONSE_CONTROL_ID_ELEMENT, FIELD_ELEMENT, PATH_ATTRIBUTE, responseMessage.getResponseControlIdFields());
			appendList(info, RESPONSE_CODE_ELEMENT, FIELD_ELEMENT, PATH_ATTRIBUTE, responseMessage.getResponseCodeFields());
		}

		// The route element carries only the route flag; booleans are written as "true" or
		// "false", which parseBoolean reads back.
		setAttribute(appendElement(element, ROUTE_RESPONSE_MESSAGES_ELEMENT), ROUTE_ATTRIBUTE, scheme.isRouteResponseMessages());
		Element timeoutResend = appendElement(element, RESPONSE_TIMEOUT_RESEND_ELEMENT);
		setAttribute(timeoutResend, MAX_RESENDS_ATTRIBUTE, scheme.getMaxTimeoutResends());
		setAttribute(timeoutResend, TIMEOUT_ATTRIBUTE, scheme.getNoResponseTimeout());
		Element responseCodeResend = appendElement(element, RESPONSE_CODE_RESEND_ELEMENT);
		setAttribute(responseCodeResend, MAX_RESENDS_ATTRIBUTE, scheme.getMaxResponseCodeActionResends());
		setAttribute(responseCodeResend, DELAY_BETWEEN_RESENDS_ATTRIBUTE, scheme.getDelayBetweenResponseCodeActionResends());

		// acceptAnyResponseCode mirrors ResponseCodeActionListDeserialiser: explicit actions get
		// false plus their code, and any other action gets true and no code.
		Element responseCodeActions = appendElement(element, RESPONSE_CODE_ACTIONS_ELEMENT);
		for (ResponseCodeActionConfiguration action : scheme.getResponseCodeActions())
		{
			Element actionElement = appendElement(responseCodeActions, RESPONSE_CODE_ACTION_ELEMENT);
			boolean explicit = action instanceof ExplicitResponseCodeActionConfiguration;
			setAttribute(actionElement, ACCEPT_ANY_RESPONSE_CODE_ATTRIBUTE, !explicit);
			if (explicit)
			{
				setAttribute(actionElement, CODE_ATTRIBUTE, ((ExplicitResponseCodeActionConfiguration) action).getCode());
			}
			// Enums are written by name, the token that decodeValue reads back through valueOf; a
			// null ack type or action leaves the attribute out.
			setAttribute(actionElement, ACK_TYPE_ATTRIBUTE, action.getAcknowledgmentType());
			setAttribute(actionElement, ACTION_ATTRIBUTE, action.getAction());
			setAttribute(actionElement, RESEND_ORIGINAL_ATTRIBUTE, action.isResendOriginal());
			setAttribute(actionElement, NOTIFY_ATTRIBUTE, action.isNotify());
		}

		Element errorActions = appendElement(element, ERROR_ACTIONS_ELEMENT);
		// All five error actions are written on every call, in ErrorType order. Each getter must
		// return non-null, because getErrorType is called on every entry.
		ErrorAction[] actions = { scheme.getDuplicateResponseAction(), scheme.getLateResponseAction(), scheme.getMaxTimeoutResendsAction(),
			scheme.getUnrecognizedMessageAction(), scheme.getUnsolicitedResponseAction() };
		for (ErrorAction action : actions)
		{
			Element actionElement = appendElement(errorActions, ERROR_ACTION_ELEMENT);
			// The name comes from the action's own type by ordinal, for example LATE_RESPONSE,
			// ordinal 1, gives LATE_RESPONSE_ERROR.
			setAttribute(actionElement, ERROR_ATTRIBUTE, ErrorActionsElementDeserialiser.ERROR_NAMES[action.getErrorType().ordinal()]);
			setAttribute(actionElement, ACTION_ATTRIBUTE, action.getActionType());
			// The destination is written as ErrorAction keeps it, a GUID or an id, and is left out
			// when null.
			setAttribute(actionElement, DESTINATION_ATTRIBUTE, action.getDestination());
		}
	}

	private Element appendElement(Element parent, String elementName)
	{
		Element child = createElement(elementName);
		parent.appendChild(child);
		return child;
	}

	// Values are written as their string form (an enum's is its name); a null value is left out
	private void setAttribute(Element element, String attributeName, Object value)
	{
		if (value != null)
		{
			element.setAttribute(attributeName, value.toString());
		}
	}

	private void appendDefinition(Element parent, String elementName, DefinitionReference definition)
	{
		if (definition != null)
		{
			setAttribute(appendElement(parent, elementName), NAME_ATTRIBUTE, definition.getDefinitionName());
		}
	}

	private void appendList(Element parent, String listElementName, String itemElementName, String attributeName, List<String> values)
	{
		// The list element is appended even for an empty list, and values must not be null. A null
		// item gives an item element without its attribute, which the list readers reject as a
		// missing attribute.
		Element list = appendElement(parent, listElementName);
		for (String value : values)
		{
			setAttribute(appendElement(list, itemElementName), attributeName, value);
		}
	}
}
