/*
 * Refers to a definition by its name; equals and hashCode are redeclared as part of the contract.
 */
package com.ixtero.rhapsody.configuration.definition;

public interface DefinitionReference {

	String getDefinitionName();
	
    boolean equals(Object object);

    int hashCode();
}
