/*
 * Contract for a component kept inside a ManagedFolder. It exposes its id, display name, runtime
 * and admin configurations, and new or deleted flags. It builds a properties set and lets callers
 * read and change its parent folder.
 */
package com.ixtero.rhapsody.configuration;

import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderComponentPropertiesSet;

public interface ManagedFolderComponent
{
  public String getDisplayName();

  public RuntimeFolderComponentConfiguration getRuntimeConfiguration();

  public RuntimeFolderComponentConfiguration getAdminConfiguration();

  public int getID();

  public ManagedFolder getParentFolder();
  public void setParentFolder(ManagedFolder parentFolder);

  public FolderComponentPropertiesSet createPropertiesSet();
  public boolean isNew();
  public boolean isDeleted();
}
