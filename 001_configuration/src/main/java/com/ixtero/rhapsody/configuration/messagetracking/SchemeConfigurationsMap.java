/*
 * Defines the store of scheme configurations. Callers read all entries or one by integer id, add,
 * replace, remove or clear entries, and register listeners for updates and deletions. Only adding
 * declares SchemeSerializationException. The map can also create an XML serializer bound to a
 * given definition provider and id converter.
 */
package com.ixtero.rhapsody.configuration.messagetracking;

import com.ixtero.rhapsody.configuration.repository.DefinitionProvider;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;

import java.util.List;

/**
 * Configuration Map for retrieving system configuration elements
 * 
 */
public interface SchemeConfigurationsMap
{
	// Data retrieval operations
	public List<SchemeConfiguration> getAllSchemeConfigurations();

	// Data modification operations
	public void addSchemeConfiguration(SchemeConfiguration schemeConfiguration)
	throws SchemeSerializationException;
	
	public void removeSchemeConfiguration(int id);
	
	public void setSchemeConfiguration(SchemeConfiguration schemeConfiguration);

	// Maintenance operations
	public SchemeConfiguration getSchemeConfiguration(int id);
	public void deleteAll();
	
	public SchemeConfigurationSerializer createXMLSchemeConfigurationSerializer(DefinitionProvider definitionProvider, IdConverter converter);
	
	
	// Events
	public void addSchemeConfigurationListener(SchemeConfigurationListener listener);
	public void removeSchemeConfigurationListener(SchemeConfigurationListener listener);
	
}
