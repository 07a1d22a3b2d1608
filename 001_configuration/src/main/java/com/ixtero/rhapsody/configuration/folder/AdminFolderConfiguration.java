package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ManagedFolderComponent;

import java.util.Set;

/**
 * Editable configuration of a folder.
 */
public interface AdminFolderConfiguration extends RuntimeFolderConfiguration {
    
    void addComponent(ManagedFolderComponent component);

    void removeComponent(ManagedFolderComponent component);

    void setDisplayName(String name);

    RuntimeFolderConfiguration save();

    /**
     * Has anything in the configuration been changed?
     * 
     * @return <code>true</code> if anything has been changed.
     */
    boolean isChanged();

    boolean isNameChanged();

    boolean isContentsChanged();

    Set<ManagedFolderComponent> getAddedComponents();
    
    Set<ManagedFolderComponent> getRemovedComponents();
}
