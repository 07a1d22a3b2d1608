/*
 * Lazily created singleton at the top of the folder tree. One configuration object serves as both
 * its admin and its runtime view: save() only resets change tracking and returns the same
 * instance, so commit never makes a separate snapshot. The root has ID 0, an empty display name
 * and empty paths, is its own parent, and is never new or deleted. Renaming, re-parenting and the
 * id-based rebuild throw, while rebuild(Set) replaces the contents wholesale.
 */
package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.RuntimeFolderComponentConfiguration;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderComponentPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderPropertiesSet;

import java.util.HashSet;
import java.util.Set;

public class RootManagedFolder implements ManagedFolder {
	public static final int ROOT_FOLDER_ID = 0;
	
	/**
	 * Created by the first getInstance call made while flag is clear.
	 */
	private static RootManagedFolder theInstance;
	private RootFolderConfiguration config = new RootFolderConfiguration();
	/**
	 * Control flag checked by many methods of this package.
	 */
	public static boolean flag;
	
	private RootManagedFolder() {
		
	}

	
	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public synchronized static RootManagedFolder getInstance() {
		if (!RootManagedFolder.flag && RootManagedFolder.theInstance == null)
			RootManagedFolder.theInstance = new RootManagedFolder();
		
		return RootManagedFolder.theInstance;
	}
	
	
	/**
	 * Replaces the root configuration with one holding the given contents.
	 * @param members - The contents
	 */
	public void rebuild(Set<ManagedFolderComponent> members) {
		// The new configuration takes the members as both current contents and baseline, so
		// earlier pending changes are discarded and nothing reads as changed.
		this.config = new RootFolderConfiguration(members);
	}
	
	
	@Override
	public void rebuild(int id, String name, Set<ManagedFolderComponent> contents) {
		throw new UnsupportedOperationException(messages[1]);
	}


	@Override
	public int getID() {
		return this.config.getID();
	}

	
	@Override
	public String getDisplayName() {
		return this.config.getDisplayName();
	}


	@Override
	public RuntimeFolderComponentConfiguration getRuntimeConfiguration() {
		return this.config;
	}


	@Override
	public void setParentFolder(ManagedFolder parent) {
		throw new UnsupportedOperationException(messages[0]);
	}


	@Override
	public ManagedFolder getParentFolder() {
		// The root is its own parent, so a loop following getParentFolder never reaches null and
		// must stop by identity or ID.
		return this;
	}


	@Override
	public boolean isDeleted() {
		return false;
	}


	@Override
	public boolean isNew() {
		return false;
	}


	@Override
	public String getPath() {
		// An empty path tells ManagedFolderImpl that its parent is the root, so a child's path
		// starts with its own name.
		return "";
	}


	@Override
	public String getIdPath() {
		return "";
	}


	@Override
	public FolderComponentPropertiesSet createPropertiesSet() {
		return new FolderPropertiesSet(this.config);
	}


	@Override
	public AdminFolderConfiguration getAdminConfiguration() {
		return this.config;
	}

	
	@Override
	public void commit() {
		this.config.save();
	}

	
	/**
	 * Configuration whose ID and name are fixed, so only the component set can change.
	 */
	private class RootFolderConfiguration extends AbstractAdminFolderConfiguration {
		
		/**
		 * Message for the UnsupportedOperationException thrown by setDisplayName.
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
					key = 118;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 39;
					break;
				default:
					key = 10;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			} while (i < chars.length);
			message = new String(chars).intern();
		}
		
		public RootFolderConfiguration() {
			super(new HashSet<ManagedFolderComponent>());
		}
		

		public RootFolderConfiguration(Set<ManagedFolderComponent> contents) {
			super(contents);
		}

		
		@Override
		public int getID() {
			return ROOT_FOLDER_ID;
		}
		
		
		@Override
		public String getDisplayName() {
			return "";
		}
		
		
		@Override
		public void setDisplayName(String name) {
			throw new UnsupportedOperationException(message);
		}
		
		
		@Override
		public RuntimeFolderConfiguration save() {
			// Returns itself, so the root's runtime and admin views remain the same object.
			super.resetChanged();
			return this;
		}
		
		
		@Override
		public boolean isChanged() {
			return super.isChanged();
		}


		@Override
		public boolean isNameChanged() {
			// The name is fixed, so it never counts as changed.
			return false;
		}
	}
	
	
	/**
	 * Index 0 is the message for setParentFolder, index 1 the one for rebuild(int, String, Set).
	 */
	private static final String[] messages;
	
	// XOR-decodes each message with a five-value key
	static {
		String[] encoded = new String[] { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			if (chars.length > 0) do {
				int key;
				switch (i % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 23;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			} while (i < chars.length);
			decoded[n] = new String(chars).intern();
		}
		messages = decoded;
	}

}
