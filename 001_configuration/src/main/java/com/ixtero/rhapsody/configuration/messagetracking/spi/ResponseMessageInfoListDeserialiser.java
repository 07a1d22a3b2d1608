/*
 * Builds a response message configuration from each response message info element by reading three
 * child lists: response message names, control id field paths and response code field paths. Each
 * list is read by its own list deserialiser on this same context. An absent child list gives an
 * empty list instead of an error.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.ResponseMessageConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

public class ResponseMessageInfoListDeserialiser
	extends ElementListDeserialiser<ResponseMessageConfiguration>
{
	public ResponseMessageInfoListDeserialiser(JXPathContext context, List<ResponseMessageConfiguration> objectList)
	{
		super(context, objectList, XMLSchemeConfigurationSerializer.RESPONSE_MESSAGE_INFO_ELEMENT);
	}

	@Override
	protected ResponseMessageConfiguration createConfigurationObject(String path)
	throws SchemeSerializationException
	{
		List<String> responseMessages = new ArrayList<>();
		List<String> controlIds = new ArrayList<>();
		List<String> responseCodes = new ArrayList<>();
		// Child paths are built under this item's own path, including its [i] index, so each
		// configuration gets only the lists of its own info element.
		new MessageListDeserialiser(context, responseMessages).deserializeElement(path + "/" + XMLSchemeConfigurationSerializer.RESPONSE_MESSAGES_ELEMENT);
		new FieldListDeserialiser(context, controlIds).deserializeElement(path + "/" + XMLSchemeConfigurationSerializer.RESPONSE_CONTROL_ID_ELEMENT);
		new FieldListDeserialiser(context, responseCodes).deserializeElement(path + "/" + XMLSchemeConfigurationSerializer.RESPONSE_CODE_ELEMENT);

		// The three lists are complete before being set, so the configuration never sees a partly
		// read list.
		ResponseMessageConfiguration messageConfiguration = new BaseResponseMessageConfiguration();
		messageConfiguration.setResponseMessages(responseMessages);
		messageConfiguration.setResponseControlIdFields(controlIds);
		messageConfiguration.setResponseCodeFields(responseCodes);
		return messageConfiguration;
	}
}
