/*
 * Declares an editable route configuration with add and remove pairs for filters, input and output
 * communication points and definitions, setters for priority, display name, startup state,
 * notification schemes and archive fields, and three change queries. It extends
 * RuntimeRouteConfiguration, so any implementation can be passed wherever that type is expected,
 * and save hands back a RuntimeRouteConfiguration.
 */
package com.ixtero.rhapsody.configuration.route;

import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.definition.DefinitionReference;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.notification.NotificationScheme;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface AdminRouteConfiguration extends RuntimeRouteConfiguration {

  /**
   * The default priority for the route.
   */
  static final int DEFAULT_ROUTE_PRIORITY = 2;

  void addFilter(ManagedFilter filter);

  void removeFilter(ManagedFilter filter);

  void addInputCommunicationPoint(ManagedCommunicationPoint communicationPoint);

  void removeInputCommunicationPoint(ManagedCommunicationPoint communicationPoint);

  void addOutputCommunicationPoint(ManagedCommunicationPoint communicationPoint);

  void removeOutputCommunicationPoint(ManagedCommunicationPoint communicationPoint);

  void addDefinition(DefinitionReference definition);

  void removeDefinition(DefinitionReference definition);

  void removeDestinationReferences(Destination destination);

  /**
   * Both key and value arrive as string collections, scoped by a definition reference and a
   * property definition key; deleteDefinedRouteProperty takes the same scope and key but no value.
   */
  void defineRouteProperty(DefinitionReference definition, String propertyDefinitionKey,
                           Collection<String> key, Collection<String> value);

  void deleteDefinedRouteProperty(DefinitionReference definition, String propertyDefinitionKey,
                                  Collection<String> key);

  void addFirstFilters(Destination originalFilter, List<Destination> newFilters);

  void setPriority(int priority);

  void addAdminProperty(String name, Object o);

  void removeAdminProperty(String name);

  void setDisplayName(String displayName);

  void setStartupState(StartupState state);

  void setNotificationSchemes(Set<NotificationScheme> schemes);

  void setArchiveFields(List<String> fields);

  /**
   * The declared result is the parent type, so holders of the returned object see none of these
   * mutators without a cast.
   */
  RuntimeRouteConfiguration save();

  boolean isChanged();

  boolean isAdminPropertiesChanged();

  boolean isMetaInformationChanged();
}
