package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.JXPathNotFoundException;

/**
 * Reads a part of a scheme document through XPath look-ups in the document's context.
 */
public abstract class AbstractSchemeConfigurationElementDeserialiser
{
	protected final JXPathContext context;

	protected AbstractSchemeConfigurationElementDeserialiser(JXPathContext context)
	{
		this.context = context;
	}

	/**
	 * Reads the element at the given path.
	 */
	public abstract void deserializeElement(String xpath)
	throws SchemeSerializationException;

	/**
	 * @return the attribute's value, or null when the element or the attribute is absent
	 */
	protected String getAttributeValue(String elementPath, String attributeName)
	throws SchemeSerializationException
	{
		Object value = getValue(elementPath + "/@" + attributeName);
		return value == null ? null : value.toString();
	}

	protected String getRequiredAttributeValue(String elementPath, String attributeName)
	throws SchemeSerializationException
	{
		String value = getAttributeValue(elementPath, attributeName);
		if (value == null)
		{
			throw new SchemeSerializationException("Missing attribute " + attributeName + " of " + elementPath);
		}
		return value;
	}

	protected boolean getRequiredBooleanAttributeValue(String elementPath, String attributeName)
	throws SchemeSerializationException
	{
		return Boolean.parseBoolean(getRequiredAttributeValue(elementPath, attributeName));
	}

	/**
	 * @return the value of the XPath expression, or null when it selects nothing
	 */
	protected Object getValue(String xpath)
	throws SchemeSerializationException
	{
		try
		{
			return context.getValue(xpath);
		}
		catch (JXPathNotFoundException e)
		{
			return null;
		}
		catch (JXPathException e)
		{
			throw new SchemeSerializationException(xpath, e);
		}
	}
}
