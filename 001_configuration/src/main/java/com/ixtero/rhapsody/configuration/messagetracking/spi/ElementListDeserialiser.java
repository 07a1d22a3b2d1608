package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Reads the child elements of one name under a list element, in document order, into a list.
 * An absent list element gives no items.
 */
public abstract class ElementListDeserialiser<T>
	extends AbstractSchemeConfigurationElementDeserialiser
{
	private final List<T> objectList;
	private final String elementName;

	protected ElementListDeserialiser(JXPathContext context, List<T> objectList, String elementName)
	{
		super(context);
		this.objectList = objectList;
		this.elementName = elementName;
	}

	@Override
	public void deserializeElement(String listPath)
	throws SchemeSerializationException
	{
		String itemPath = listPath + "/" + elementName;
		int count = ((Number) getValue("count(" + itemPath + ")")).intValue();
		for (int i = 1; i <= count; i++)
		{
			objectList.add(createConfigurationObject(itemPath + "[" + i + "]"));
		}
	}

	/**
	 * @return the object read from the item element at the given path
	 */
	protected abstract T createConfigurationObject(String itemPath)
	throws SchemeSerializationException;
}
