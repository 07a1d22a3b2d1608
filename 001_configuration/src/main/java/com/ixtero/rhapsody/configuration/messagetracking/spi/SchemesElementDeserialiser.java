/*
 * Reads each scheme element under the given schemes element into the caller's list, in document
 * order. Each scheme is read by a new SchemeElementDeserialiser that shares this context,
 * definition provider and id converter.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.repository.DefinitionProvider;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Reads every scheme element of a schemes document.
 */
public class SchemesElementDeserialiser
	extends ElementListDeserialiser<SchemeConfiguration>
{
	private final DefinitionProvider definitionProvider;
	private final IdConverter idConverter;

	public SchemesElementDeserialiser(DefinitionProvider definitionProvider, JXPathContext context, List<SchemeConfiguration> objectList, IdConverter idConverter)
	{
		super(context, objectList, XMLSchemeConfigurationSerializer.SCHEME_ELEMENT);
		this.definitionProvider = definitionProvider;
		this.idConverter = idConverter;
	}

	@Override
	protected SchemeConfiguration createConfigurationObject(String path)
	throws SchemeSerializationException
	{
		// A failure here propagates and stops reading. Schemes already read stay in the caller's
		// list, because ElementListDeserialiser adds each item as soon as it is built.
		return new SchemeElementDeserialiser(definitionProvider, context, idConverter).deserializeSchemeConfiguration(path);
	}
}
