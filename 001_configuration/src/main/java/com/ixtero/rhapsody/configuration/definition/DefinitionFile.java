/*
 * Describes a definition file entry: its name, id, version and admin properties, its primary file
 * plus secondary mapping files, and the new, updated and deleted flags with commit and delete for
 * its pending changes.
 */
package com.ixtero.rhapsody.configuration.definition;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface DefinitionFile {

	String getDefinitionName();
	public int getId();
	int getVersion();
	Map<String, Object> getAdminProperties();
	public void update(String definitionFilename, Collection<String> mappingFilenames, Map<String, Object> adminProperties) throws FileNotFoundException, com.ixtero.rhapsody.security.SecurityException;
	public File getDefinitionFile() throws FileNotFoundException;
	public Set<String> getSecondaryFilenames();
	public DefinitionReference getReference(String definitionFilename);
	public String getDefinitionFilename();
	boolean isNew();
	boolean isDeleted();
	boolean isUpdated();
	void commit();
	void delete();
}
