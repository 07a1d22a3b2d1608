package com.ixtero.rhapsody.configuration;

import com.ixtero.rhapsody.configuration.communicationpoint.RuntimeCommunicationPointConfiguration;
import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.route.RuntimeRouteConfiguration;

import java.util.Collection;

public interface ConfigurationWatcher {

  /**
   * Supplies the current communication points, routes and definitions.
   * @param communicationPoints all of the deployed communication points.
   */
  public void initialise(Collection<RuntimeCommunicationPointConfiguration> communicationPoints, Collection<RuntimeRouteConfiguration> routes, Collection<DefinitionFile> definitionFiles);
  
  /**
   * Notification that a communication point has been added.
   */
  public void communicationPointAdded(RuntimeCommunicationPointConfiguration communicationPoint);
  /**
   * Notification that a communication point has updated.
   */
  public void communicationPointUpdated(RuntimeCommunicationPointConfiguration communicationPoint);
  /**
   * Notification that the tracking scheme of this communication point has
   * been updated.
   */
  public void communicationPointTrackingSchemeUpdated(RuntimeCommunicationPointConfiguration communicationPoint);
  /**
   * Notification that a communication point has been deleted.
   */
  public void communicationPointDeleted(RuntimeCommunicationPointConfiguration communicationPoint);
  
  public void routeAdded(RuntimeRouteConfiguration route);
  public void routeUpdated(RuntimeRouteConfiguration route);
  public void routeDeleted(RuntimeRouteConfiguration route);
  
  public void definitionAdded(DefinitionFile definitionFile);
  public void definitionUpdated(DefinitionFile definitionFile);
  public void definitionDeleted(DefinitionFile definitionFile);
  
}
