/*
 * Read-only view of a folder's settings: its ID, display name and the set of components it
 * contains, as produced by saving an admin configuration.
 */
package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.RuntimeFolderComponentConfiguration;

import java.util.Set;

public interface RuntimeFolderConfiguration extends RuntimeFolderComponentConfiguration {
    Set<ManagedFolderComponent> getContents();
    
    @Override
    int getID();

    @Override
    String getDisplayName();
}
