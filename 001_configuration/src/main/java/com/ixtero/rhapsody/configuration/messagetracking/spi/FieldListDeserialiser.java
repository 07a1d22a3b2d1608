/*
 * Appends the required path attribute of each field element under the given list element to the
 * caller's list, in document order. A field without the attribute fails with
 * SchemeSerializationException.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Reads the paths of the field elements in a list of fields.
 */
public class FieldListDeserialiser
	extends ElementListDeserialiser<String>
{
	public FieldListDeserialiser(JXPathContext context, List<String> fields)
	{
		super(context, fields, XMLSchemeConfigurationSerializer.FIELD_ELEMENT);
	}

	@Override
	protected String createConfigurationObject(String itemPath)
	throws SchemeSerializationException
	{
		return getRequiredAttributeValue(itemPath, XMLSchemeConfigurationSerializer.PATH_ATTRIBUTE);
	}
}
