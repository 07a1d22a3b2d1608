/*
 * A non-root folder holds two configurations: a committed runtime snapshot, null until the first
 * commit, and an editable one that rebuild replaces and commit saves into a new snapshot. The
 * display name is read from the editable one while the folder is new and from the snapshot
 * afterwards. Paths are built by recursing through parents up to the root, whose paths are empty,
 * joining names or IDs with File.separator. The constructor attaches each folder to the root
 * singleton.
 */
package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.RuntimeFolderComponentConfiguration;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderComponentPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderPropertiesSet;

import java.io.File;
import java.util.Set;

/**
 * Managed Folders are <code>ManagedFolderComponent</code>s.
 */
public class ManagedFolderImpl implements ManagedFolder {
	
	private final int id;
	/**
	 * isNew() reports whether this is still null.
	 */
	private RuntimeFolderConfiguration config;
	/**
	 * isDeleted() reports whether this is null.
	 */
	private AdminFolderConfiguration futureConfig;
	private ManagedFolder parent;

	/**
	 * The parent is automatically attached to the {@code RootManagedFolder}.
	 * 
	 * @param id - The unique id
	 */
	public ManagedFolderImpl(int id) {
		boolean flag = RootManagedFolder.flag;
		this.id = id;
		this.futureConfig = new AdminFolderConfigurationImpl(id);
		this.parent = RootManagedFolder.getInstance();
		
		if (ConfigurationException.folderFlag)
			RootManagedFolder.flag = !flag;
	}
	

	@Override
	public void rebuild(int id, String name, Set<ManagedFolderComponent> contents) {
		// A different id is refused unless RootManagedFolder.flag is set.
		if (!RootManagedFolder.flag && id != this.id)
			throw new IllegalArgumentException(message);
				
		// Pending edits are dropped; the committed snapshot stays as it is until commit().
		this.futureConfig = new AdminFolderConfigurationImpl(id, name, contents);
	}
	
	
	@Override
	public int getID() {
		return this.id;
	}

	
	@Override
	public String getDisplayName() {
		return this.isNew() ? this.futureConfig.getDisplayName() : this.config.getDisplayName();
	}
	
	
	/**
	 * @return The runtime configuration of the folder.
	 * 
	 * @see ManagedFolderComponent
	 * @see RuntimeFolderConfiguration
	 */
	@Override
	public RuntimeFolderComponentConfiguration getRuntimeConfiguration() {
		return this.config;
	}
	
	
	@Override
	public AdminFolderConfiguration getAdminConfiguration() {
		return this.futureConfig;
	}
	
	
	@Override
	public boolean isNew() {
		return this.config == null;
	}
	
	
	@Override
	public boolean isDeleted() {
		return this.futureConfig == null;
	}
	
	
	@Override
	public void commit() {
		// save() also resets the change markers, so later edits are diffed against what was just
		// committed.
		this.config = this.futureConfig.save();
	}


	@Override
	public String getPath() {
		String result = this.parent.getPath();
		
		// E.g. folder C under B under the root: the root gives "", B gives "B", and C gives "B" +
		// separator + "C".
		if (!RootManagedFolder.flag) {
			if (result.length() != 0)
				return this.parent.getPath() + File.separator + this.getDisplayName();
			
			result = this.getDisplayName();
		}
			
		return result;
	}
	
	
	@Override
	public String getIdPath() {
		// Only the length of the parent's ID path is kept; when it is zero the parent is the root
		// and this folder's ID alone is returned, e.g. id 7 gives "7".
		int result = this.parent.getIdPath().length();
		
		if (!RootManagedFolder.flag) {
			if (result != 0)
				return this.parent.getIdPath() + File.separator + this.getID();
			
			result = this.getID();
		}
		
		return String.valueOf(result);
	}


	@Override
	public void setParentFolder(ManagedFolder parent) {
		this.parent = parent;
	}


	@Override
	public ManagedFolder getParentFolder() {
		return this.parent;
	}


	@Override
	public FolderComponentPropertiesSet createPropertiesSet() {
		return new FolderPropertiesSet(this.futureConfig);
	}

	
	/**
	 * Message for the IllegalArgumentException thrown by rebuild.
	 */
	private static final String message;
	
	// XOR-decodes the message with a five-value key
	static {
		char[] chars = "".toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
			case 0:
				key = 47;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 7;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 31;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		message = new String(chars).intern();
	}

}
