/*
 * Base for element serialisers that share one DOM Document, so every element they create belongs
 * to that document and can be appended to it.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractSchemeConfigurationElementSerialiser
implements SchemeConfigurationElementSerialiser
{
	protected final Document document;

	public AbstractSchemeConfigurationElementSerialiser(Document document)
	{
		this.document = document;
	}

	protected Element createElement(String elementName)
	{
		return document.createElement(elementName);
	}

}
