/*
 * Narrows PropertiesSet for folder components, so loading yields a ManagedFolderComponent and a
 * missing component raises ComponentNotFoundException.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;

public interface FolderComponentPropertiesSet extends PropertiesSet
{
    ManagedFolderComponent loadConfiguration(LoadingContext context) throws ComponentNotFoundException;
}
