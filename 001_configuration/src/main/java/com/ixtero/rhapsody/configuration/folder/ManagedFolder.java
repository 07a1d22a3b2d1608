package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ManagedFolderComponent;

import java.util.Set;

/**
 * A folder in the folder structure. Implemented by the
 * {@link RootManagedFolder} and by all other folders.
 */
public interface ManagedFolder extends ManagedFolderComponent {

	/**
	 * Get the path, which consists of the display name of all the parent folders,
     * separated by {@code File.separator}.
     * <p>
     * E.g. <code>Parent Folder/Child Folder/Grand Child Folder</code>.
     * 
     * @return The path
     */
	String getPath();
	
	
	/**
	 * Similar to {@code #getPath()} but using the ID rather than the name.
	 */
	String getIdPath();
	
	
    /**
     * If there's stuff to change about the configuration we need to get it 
     * from an {@link AdminFolderConfiguration} instance. You can get one from 
     * here.
     * 
     * @return The administrable configuration
     */
    AdminFolderConfiguration getAdminConfiguration();
	
	
	/**
	 * Saves the changes made using the {@code AdminConfiguration}.
	 */
	void commit();
	
	void rebuild(int id, String name, Set<ManagedFolderComponent> contents);
}
