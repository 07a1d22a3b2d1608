/*
 * Converts a DefinitionFile to and from ConfigurationProperties entries stored under string-table
 * keys. One constructor writes the file's fields as text, using ConfigurationParser for the list
 * and map fields. `createDefinition` reads them back and parses them, reserves the ID in the
 * repository, creates the definition there and then maps its name to the ID in the converter.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationParser;
import com.ixtero.rhapsody.configuration.definition.DefinitionCreationException;
import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DefinitionProperties {

	/**
	 * Declared before the constants below because static initializers run in textual order, and
	 * decode needs this array.
	 */
	private static final char[] STRINGS_KEY = {43, 50, 47, 125, 42};
	
	private static final String ASSERTION_STRING = decode("");

	// Keys for ConfigurationProperties for definitions
	private static final String DEFINITION_ID_KEY							= decode("");
	private static final String DEFINITION_NAME_KEY						= decode("");
	private static final String DEFINITION_VERSION_KEY				= decode("");
	private static final String DEFINITION_FILE_KEY					= decode("");
	private static final String DEFINITION_SECONDARYFILES_KEY			= decode("");
	private static final String DEFINITION_ADMIN_PROPERTIES_KEY	= decode("");
	
	private ConfigurationProperties properties;
	
	/**
	 * Wraps the given instance without copying it, so later changes made through either reference
	 * are shared.
	 */
	public DefinitionProperties(ConfigurationProperties properties) {
		this.properties = properties;
	}
	
	/**
	 * Creates properties for storing the given definition file.
	 */
	public DefinitionProperties(DefinitionFile definitionFile) {
		properties = new ConfigurationProperties();
		
		try {
			// Integers are stored as decimal text, which createDefinition parses back.
			properties.setProperty(DEFINITION_ID_KEY, Integer.toString(definitionFile.getId()));
			properties.setProperty(DEFINITION_NAME_KEY, definitionFile.getDefinitionName());
			properties.setProperty(DEFINITION_VERSION_KEY, Integer.toString(definitionFile.getVersion()));
			properties.setProperty(DEFINITION_FILE_KEY, definitionFile.getDefinitionFilename());
			properties.setProperty(DEFINITION_SECONDARYFILES_KEY, 
					ConfigurationParser.listToString(definitionFile.getSecondaryFilenames()));
			properties.setProperty(DEFINITION_ADMIN_PROPERTIES_KEY, 
					ConfigurationParser.encodeObject(definitionFile.getAdminProperties()));
		} catch (ConfigurationException e) {
			// setProperty throws only for keys starting with "."; with assertions disabled the
			// exception is swallowed, and keys after the failing one stay unset.
			assert false: ASSERTION_STRING;
		}
	}
	
	/**
	 * Reverses the XOR encoding of the string constants.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i=0; i<chars.length; i++) {
			chars[i] = (char)(chars[i] ^ STRINGS_KEY[i % STRINGS_KEY.length]);
		}
		return new String(chars).intern();
	}
	
	public ConfigurationProperties getProperties() {
		return this.properties;
	}

	
	public void createDefinition(
			Repository repository,
			IdConverter converter) throws DefinitionCreationException {
		// A missing or non-numeric ID throws NumberFormatException, unlike the version below,
		// which falls back to 0.
		int id = Integer.parseInt(properties.getProperty(DEFINITION_ID_KEY));
		String name = properties.getProperty(DEFINITION_NAME_KEY);
		String versionString = properties.getProperty(DEFINITION_VERSION_KEY);
		
		// For example, a version of "abc" or no version entry at all leaves version at 0.
		int version = 0;
		try {
			version = Integer.parseInt(versionString);
		} catch (NumberFormatException e) {
			// use default version
		}
		
		String filename = properties.getProperty(DEFINITION_FILE_KEY);
		List<String> secondaryFilenames = ConfigurationParser.parseListOfStrings(
				properties.getProperty(DEFINITION_SECONDARYFILES_KEY));
		
		// admin properties might not be defined
		String adminPropertiesEncoded = properties.getProperty(DEFINITION_ADMIN_PROPERTIES_KEY);
		Map<String, Object> adminProperties;
		if (adminPropertiesEncoded != null) {
			adminProperties = ConfigurationParser.parseMap(adminPropertiesEncoded);
		} else {
			// Used when the entry is absent, giving the repository an empty immutable map instead
			// of null.
			adminProperties = Collections.emptyMap();
		}
			
		// commit new definition to repository
		repository.reserveID(id);
		repository.createDefinition(
				id, name, version, filename, secondaryFilenames, adminProperties);
		
		// map name to ID
		converter.mapDefinitionNameToId(name, id);
	}
	
}
