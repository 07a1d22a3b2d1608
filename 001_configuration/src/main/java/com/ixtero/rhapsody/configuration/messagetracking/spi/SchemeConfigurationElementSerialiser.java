package com.ixtero.rhapsody.configuration.messagetracking.spi;

import org.w3c.dom.Element;

/**
 * Writes a part of a scheme configuration into an element that the caller created and appends.
 */
public interface SchemeConfigurationElementSerialiser
{
	public void serialiseElement(Object configurationObject, Element element);
}
