/*
 * Holds, as String constants, the key names and values under which configuration parameters are
 * stored. Interface fields are implicitly public, static and final, so each is a compile-time
 * constant that any class can read, or use unqualified by implementing the interface.
 */
package com.ixtero.rhapsody.configuration;

/**
 * Constants for configuration parameters names
 *
 */
public interface ConfigurationConstants {

  /**
   * Callers compile these values in, so editing one changes the stored key text, and
   * configurations written with the old text no longer match until callers are recompiled.
   */
  public String PROPERTIES_KEY = "Properties";

  public String PUBLISHED_PROP = "Published";
  public String REQUIRED_PROP = "Required";
  public String OPTIONAL_PROP = "Optional";

  public String FIELD_NAMES_KEY = "FieldNames";
  public String MESSAGE_NAMES_KEY = "MessageNames";
  public String DEFINITIONS_KEY = "Definitions";
  
  public String ARCHIVE_FIELDS_PROPERTY_KEY = "ArchiveFields";
  public String INPUT_COMM_POINTS_PROPERTY_KEY = "InputCommPoints";
  public String OUTPUT_COMM_POINTS_PROPERTY_KEY = "OutputCommPoints";
  public String FIRST_FILTERS_PROPERTY_KEY = "FirstFilters";
  
  public String FILTERS_PROPERTY_KEY = "Filters";
  public String ROUTES_PROPERTY_KEY = "Routes";
  public String USER_NAME_PROPERTY_KEY = "UserName";
  public String IS_INTERNAL_PROPERTY_KEY = "IsInternal";
  public String PRIORITY_PROPERTY_KEY = "Priority";
  public String TYPE_PROPERTY_KEY = "Type";
  public String STATE_PROPERTY_KEY = "State";
  public String STARTUP_STATE_PROPERTY_KEY = "StartupState";
  public String NOTIFICATION_SCHEMES_KEY = "NotificationSchemes";
  
  public String CONFIGURATION_PROPERTY_KEY = "Configuration";
  public String PROPERTY_LIST_PROPERTY_KEY = "PropertyList";
  public String COMMUNICATION_POINT_KIND_KEY = "CommPointKind";
  /**
   * The stored text "EncoreFilterList" differs from this constant's name, so search by the value
   * when matching saved configurations.
   */
  public String NEXT_FILTER_LIST_PROPERTY_KEY = "EncoreFilterList";
  
  public String FAILED_FILTER_PROPERTY_KEY = "FailedFilter";
  
  public String MATCH_SELECTORS_PROPERTY_KEY = "MatchSelectors";
  public String MATCH_PROPERTIES_PROPERTY_KEY = "MatchProperties";
  public String MATCH_VALUES_PROPERTY_KEY = "MatchValues";
  public String NO_MATCH_FILTER_PROPERTY_KEY = "NoMatchFilter";

}
