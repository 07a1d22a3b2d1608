/*
 * Appends one scheme element per item of the given list, in list order, each filled by a new
 * SchemeElementSerialiser on the same document. Every item must be a SchemeConfiguration, or the
 * cast inside fails.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a list of scheme configurations, one scheme element each.
 */
public class SchemesElementSerialiser
	extends AbstractSchemeConfigurationElementSerialiser
{
	public SchemesElementSerialiser(Document document)
	{
		super(document);
	}

	@Override
	public void serialiseElement(Object configurationObject, Element element)
	{
		for (Object scheme : (List) configurationObject)
		{
			Element schemeElement = createElement(XMLSchemeConfigurationSerializer.SCHEME_ELEMENT);
			new SchemeElementSerialiser(document).serialiseElement(scheme, schemeElement);
			element.appendChild(schemeElement);
		}
	}
}
