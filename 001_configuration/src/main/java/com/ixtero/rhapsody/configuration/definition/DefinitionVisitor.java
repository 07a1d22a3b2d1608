/*
 * Callback that receives one definition file at a time; its failures surface as
 * ConfigurationException.
 */
package com.ixtero.rhapsody.configuration.definition;

import com.ixtero.rhapsody.configuration.ConfigurationException;

public interface DefinitionVisitor {

	void visitDefinition(DefinitionFile definition) throws ConfigurationException;
}
