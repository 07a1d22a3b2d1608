/*
 * Snapshot of a folder configuration taken at construction: the ID, the name and a copy of the
 * contents set are kept in final fields, so later edits to the source set do not show up here.
 * getContents hands out an unmodifiable view of that copy.
 */
package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RuntimeFolderConfigurationImpl implements RuntimeFolderConfiguration {
    private final int id;
    private final String name;
    private final Set<ManagedFolderComponent> contents;

    public RuntimeFolderConfigurationImpl(RuntimeFolderConfiguration other) {
    	boolean flag = RootManagedFolder.flag;
    	
        this.contents = new HashSet<ManagedFolderComponent>(other.getContents());
        this.name = other.getDisplayName();
        this.id = other.getID();
        
        if (flag)
        	ConfigurationException.folderFlag = !ConfigurationException.folderFlag;
    }
    
    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public String getDisplayName() {
        return this.name;
    }

    @Override
    public Set<ManagedFolderComponent> getContents() {
        // Callers cannot change the snapshot through the returned set.
        return Collections.unmodifiableSet(this.contents);
    }

}
