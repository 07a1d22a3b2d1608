/*
 * Parses a scheme document from an InputSource into a DOM Document, using one factory per instance
 * with its default settings.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses scheme documents into DOM documents.
 */
public class SchemeConfigurationDOM
{
	private final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

	public Document buildDocument(InputSource source)
	throws IOException, SAXException, SchemeSerializationException
	{
		try
		{
			// A new DocumentBuilder is made on each call. Malformed input surfaces as SAXException
			// and read failures as IOException.
			return documentBuilderFactory.newDocumentBuilder().parse(source);
		}
		catch (ParserConfigurationException e)
		{
			// Only a parser setup failure is wrapped into SchemeSerializationException.
			throw new SchemeSerializationException(e.getMessage(), e);
		}
	}
}
