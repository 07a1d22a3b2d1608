/*
 * Appends the required name attribute of each message element under the given list element to the
 * caller's list, in document order. A nameless message fails with SchemeSerializationException,
 * and an absent list adds nothing.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Reads the names of the message elements in a list of messages.
 */
public class MessageListDeserialiser
	extends ElementListDeserialiser<String>
{
	public MessageListDeserialiser(JXPathContext context, List<String> messages)
	{
		super(context, messages, XMLSchemeConfigurationSerializer.MESSAGE_ELEMENT);
	}

	@Override
	protected String createConfigurationObject(String itemPath)
	throws SchemeSerializationException
	{
		return getRequiredAttributeValue(itemPath, XMLSchemeConfigurationSerializer.NAME_ATTRIBUTE);
	}
}
