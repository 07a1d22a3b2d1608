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
    
    void createComponent(final Repository p0, final ComponentTypeRegistry p1) throws ComponentCreationException;
    
    Object loadConfiguration(final LoadingContext p0) throws ComponentNotFoundException;
    
    void store(final File p0) throws IOException;
    
    TypedConfigurationProperties getMetaProperties();
    
    Set<TypedConfigurationProperties> getTypedPropertiesSet();
}
