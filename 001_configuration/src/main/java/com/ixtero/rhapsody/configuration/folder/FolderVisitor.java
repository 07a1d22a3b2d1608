package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ConfigurationException;

/**
 * Visitor pattern for working with the folder structure.
 */
public interface FolderVisitor {	
	void visitFolder(ManagedFolder folder) throws ConfigurationException;
}
