/*
 * The contract shared by persisted component descriptions: create the component in a repository,
 * rebuild its runtime object from a LoadingContext, and write its properties beneath a parent
 * directory.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ComponentCreationException;
import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public interface PropertiesSet
{
    int getID();
    
    void createComponent(final Repository repository, final ComponentTypeRegistry componentTypeRegistry) throws ComponentCreationException;
    
    /**
     * Returns Object, so an implementer may declare a narrower runtime type as its return type.
     */
    Object loadConfiguration(final LoadingContext context) throws ComponentNotFoundException;
    
    /**
     * The directory given is the parent, and each implementer decides what to create beneath it.
     */
    void store(final File parentDirectory) throws IOException;
    
    TypedConfigurationProperties getMetaProperties();
    
    Set<TypedConfigurationProperties> getTypedPropertiesSet();
}
