/*
 * Editable folder configuration that adds a fixed ID and a display name, kept in its own
 * ConfigurableProperty, to the component tracking of its base class. save() clears both change
 * markers and returns a RuntimeFolderConfigurationImpl snapshot copied from this object.
 */
package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ConfigurableProperty;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;

import java.util.HashSet;
import java.util.Set;

public class AdminFolderConfigurationImpl extends AbstractAdminFolderConfiguration {
    private final int id;
    private final ConfigurableProperty<String> name;

    public AdminFolderConfigurationImpl(int id) {
        // A new folder starts with an empty name and no components.
        this(id, "", new HashSet<ManagedFolderComponent>());
    }

    public AdminFolderConfigurationImpl(int id,
    		String name,
    		Set<ManagedFolderComponent> contents) {
        super(contents);
		this.id = id;
        this.name = new ConfigurableProperty<String>(name);
    }

    @Override
    public void setDisplayName(String name) {
        this.name.setValue(name);
    }

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public String getDisplayName() {
        return this.name.getValue();
    }

    @Override
    public RuntimeFolderConfiguration save() {
        // Both markers are cleared here, so edits made after save() start a fresh diff.
        this.name.resetChanged();
        super.resetChanged();
        return new RuntimeFolderConfigurationImpl(this);
    }

    @Override
    public boolean isChanged() {
    	boolean flag = RootManagedFolder.flag;
    	boolean changed = this.name.isChanged();
    	
    	// The name is checked first; contents are consulted only when the name is unchanged and
    	// RootManagedFolder.flag is clear, so with the flag set only a name change counts.
    	if (!flag && !changed)
    		changed = super.isChanged();
    	
    	return changed;
    }

    @Override
    public boolean isNameChanged() {
        return this.name.isChanged();
    }
}
