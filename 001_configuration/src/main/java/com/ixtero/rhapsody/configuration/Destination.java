package com.ixtero.rhapsody.configuration;

public interface Destination {

  /**
   * Returns the identifier for this Destination.
   */
  public int getID();
  /**
   * Returns the visible name for this destination.
   */
  @Deprecated
  public String getDisplayName();
  /**
   * Returns configuration metadata for this destination for the 
   * administration interface.
   */
  public RuntimeConfiguration getAdminConfiguration();
  /**
   * Returns the configuration metadata for this destination of the runtime
   * instances.
   */
  public RuntimeConfiguration getRuntimeConfiguration();
  
}
