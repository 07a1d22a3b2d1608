/*
 * Holds the editable state of a single route, with each setting wrapped in a ConfigurableProperty
 * that tracks whether it has changed. Mutators go through edit() or setValue() on those wrappers,
 * and getters return unmodifiable views, so all changes must pass through this class's methods.
 * The ten meta properties are grouped in metaConfigurables, while adminProperties is tracked on
 * its own; isChanged reports a change in either. save() notifies the route's notification schemes
 * when inputs or outputs changed, clears every change flag and builds a
 * RuntimeRouteConfigurationImpl from this object.
 */
package com.ixtero.rhapsody.configuration.route;

import com.ixtero.rhapsody.configuration.ConfigurableProperty;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.RouteDefinitionConfiguration;
import com.ixtero.rhapsody.configuration.RouteExtractedPropertyConfiguration;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.definition.DefinitionReference;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.notification.RouteNotificationObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdminRouteConfigurationImpl implements AdminRouteConfiguration {
    private final int id;
    private final ConfigurableProperty<String> displayName;
    private final ConfigurableProperty<Integer> priority;
    private final ConfigurableProperty<List<ManagedCommunicationPoint>> inputCommunicationPoints;
    private final ConfigurableProperty<List<ManagedCommunicationPoint>> outputCommunicationPoints;
    private final ConfigurableProperty<List<ManagedFilter>> filters;
    private final ConfigurableProperty<Map<Destination, List<Destination>>> firstFilters;
    private final ConfigurableProperty<StartupState> startupState;
    private final ConfigurableProperty<Set<NotificationScheme>> notificationSchemes;
    private final ConfigurableProperty<List<RouteDefinitionConfiguration>> definitions;
    private final ConfigurableProperty<List<String>> archiveFields;
    private final ConfigurableProperty<Map<String, Object>> adminProperties;
    /**
     * Every wrapped property except adminProperties, so meta changes can be checked and cleared in
     * one loop while admin property changes stay separate.
     */
    private final Set<ConfigurableProperty<?>> metaConfigurables;
    private final Repository repository;
    /**
     * Used only as the exception message thrown by getFolderPath.
     */
    private static final String FOLDER_PATH_MESSAGE = "".intern();

    public AdminRouteConfigurationImpl(Repository repository, int id) {
        // Starts a new route with an empty display name, DEFAULT_ROUTE_PRIORITY, empty collections
        // and DONT_START; the two trailing lists map to archiveFields and then definitions,
        // following the parameter order of the full constructor.
        this(repository, id, "", DEFAULT_ROUTE_PRIORITY, new ArrayList<ManagedCommunicationPoint>(), new ArrayList<ManagedCommunicationPoint>(), new ArrayList<ManagedFilter>(), new HashMap<Destination, List<Destination>>(), StartupState.DONT_START, new HashSet<NotificationScheme>(), new ArrayList<String>(), new ArrayList(), new HashMap<String, Object>());
    }

    /**
     * The parameter order is archiveFields before definitions, unlike the field order, so callers
     * must match it. adminProperties is wrapped here but deliberately left out of
     * metaConfigurables.
     */
    public AdminRouteConfigurationImpl(Repository repository, int id, String displayName, int priority, List<ManagedCommunicationPoint> inputCommunicationPoints, List<ManagedCommunicationPoint> outputCommunicationPoints, List<ManagedFilter> filters, Map<Destination, List<Destination>> firstFilters, StartupState startupState, Set<NotificationScheme> notificationSchemes, List<String> archiveFields, List<RouteDefinitionConfiguration> definitions, Map<String, Object> adminProperties) {
        this.id = id;
        this.displayName = new ConfigurableProperty(displayName);
        this.priority = new ConfigurableProperty(priority);
        this.inputCommunicationPoints = new ConfigurableProperty(inputCommunicationPoints);
        this.outputCommunicationPoints = new ConfigurableProperty(outputCommunicationPoints);
        this.filters = new ConfigurableProperty(filters);
        this.firstFilters = new ConfigurableProperty(firstFilters);
        this.startupState = new ConfigurableProperty(startupState);
        this.notificationSchemes = new ConfigurableProperty(notificationSchemes);
        this.archiveFields = new ConfigurableProperty(archiveFields);
        this.definitions = new ConfigurableProperty(definitions);
        this.adminProperties = new ConfigurableProperty(adminProperties);
        this.metaConfigurables = new HashSet<ConfigurableProperty<?>>();
        this.metaConfigurables.add(this.displayName);
        this.metaConfigurables.add(this.priority);
        this.metaConfigurables.add(this.inputCommunicationPoints);
        this.metaConfigurables.add(this.outputCommunicationPoints);
        this.metaConfigurables.add(this.filters);
        this.metaConfigurables.add(this.firstFilters);
        this.metaConfigurables.add(this.startupState);
        this.metaConfigurables.add(this.notificationSchemes);
        this.metaConfigurables.add(this.archiveFields);
        this.metaConfigurables.add(this.definitions);
        this.repository = repository;
    }

    /**
     * Copies each top-level collection of the runtime configuration into a new ArrayList, HashMap
     * or HashSet, so edits here do not change the runtime object's collections.
     */
    public AdminRouteConfigurationImpl(Repository repository, RuntimeRouteConfiguration configuration) {
        this(repository, configuration.getID(), configuration.getDisplayName(), configuration.getPriority(), new ArrayList<ManagedCommunicationPoint>(configuration.getInputCommunicationPoints()), new ArrayList<ManagedCommunicationPoint>(configuration.getOutputCommunicationPoints()), new ArrayList<ManagedFilter>(configuration.getFilters()), new HashMap<Destination, List<Destination>>(configuration.getFirstFilters()), configuration.getStartupState(), new HashSet<NotificationScheme>(configuration.getNotificationSchemes()), new ArrayList<String>(configuration.getArchiveFields()), new ArrayList(configuration.getDefinitions()), new HashMap<String, Object>(configuration.getAdminProperties()));
        // Clears the flags so that a copy freshly taken from a runtime configuration reports
        // isChanged() as false until it is actually edited.
        Iterator propertyIterator = this.metaConfigurables.iterator();

        while (propertyIterator.hasNext()) {
            ((ConfigurableProperty) propertyIterator.next()).resetChanged();
        }

        // adminProperties is not in metaConfigurables, so the loop above misses it and it must be
        // reset separately.
        this.adminProperties.resetChanged();
    }

    @Override
    public List<ManagedFilter> getFilters() {
        // The view is read-only; callers must use addFilter and removeFilter so the property
        // wrapper sees the change.
        return Collections.unmodifiableList(this.filters.getValue());
    }

    @Override
    public Map<Destination, List<Destination>> getFirstFilters() {
        return Collections.unmodifiableMap(this.firstFilters.getValue());
    }

    @Override
    public List<ManagedCommunicationPoint> getInputCommunicationPoints() {
        return Collections.unmodifiableList(this.inputCommunicationPoints.getValue());
    }

    @Override
    public List<ManagedCommunicationPoint> getOutputCommunicationPoints() {
        return Collections.unmodifiableList(this.outputCommunicationPoints.getValue());
    }

    @Override
    public Set<Integer> getConnectedCommunicationPointIdentifiers() {
        // Merges the IDs of input and output points into one set, so a point on both sides is
        // counted once; the set returned is a new mutable HashSet.
        HashSet identifiers = new HashSet();
        Iterator pointIterator = this.inputCommunicationPoints.getValue().iterator();

        while (pointIterator.hasNext()) {
            ManagedCommunicationPoint inputPoint = (ManagedCommunicationPoint) pointIterator.next();
            identifiers.add(inputPoint.getID());
        }

        pointIterator = this.outputCommunicationPoints.getValue().iterator();

        while (pointIterator.hasNext()) {
            ManagedCommunicationPoint outputPoint = (ManagedCommunicationPoint) pointIterator.next();
            identifiers.add(outputPoint.getID());
        }

        return identifiers;
    }

    @Override
    public Map<String, Object> getAdminProperties() {
        return Collections.unmodifiableMap(this.adminProperties.getValue());
    }

    @Override
    public List<String> getArchiveFields() {
        return Collections.unmodifiableList(this.archiveFields.getValue());
    }

    @Override
    public List<RouteDefinitionConfiguration> getDefinitions() {
        return Collections.unmodifiableList(this.definitions.getValue());
    }

    @Override
    public String getDisplayName() {
        return this.displayName.getValue();
    }

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public int getPriority() {
        return this.priority.getValue().intValue();
    }

    @Override
    public StartupState getStartupState() {
        return this.startupState.getValue();
    }

    @Override
    public Set<NotificationScheme> getNotificationSchemes() {
        return Collections.unmodifiableSet(this.notificationSchemes.getValue());
    }

    @Override
    public boolean isChanged() {
        return this.isAdminPropertiesChanged() || this.isMetaInformationChanged();
    }

    @Override
    public boolean isAdminPropertiesChanged() {
        return this.adminProperties.isChanged();
    }

    @Override
    public boolean isMetaInformationChanged() {
        // Returns true at the first changed property and false once the iterator runs out. An
        // empty set would give false, but the constructor always adds ten properties.
        Iterator propertyIterator = this.metaConfigurables.iterator();

        ConfigurableProperty property;
        do {
            if (!propertyIterator.hasNext()) {
                return false;
            }

            property = (ConfigurableProperty) propertyIterator.next();
        }
        while (!property.isChanged());

        return true;
    }

    @Override
    public RuntimeRouteConfiguration save() {
        // Notify the schemes when the set of connected communication points may have changed
        if (this.inputCommunicationPoints.isChanged() || this.outputCommunicationPoints.isChanged()) {
            // The notification carries the route ID plus the full current set of connected IDs,
            // not just the difference, and it goes to every scheme in the current value.
            Set connectedIdentifiers = this.getConnectedCommunicationPointIdentifiers();
            RouteNotificationObject notificationObject = new RouteNotificationObject(this.id, connectedIdentifiers);
            Iterator schemeIterator = this.notificationSchemes.getValue().iterator();

            while (schemeIterator.hasNext()) {
                NotificationScheme scheme = (NotificationScheme) schemeIterator.next();
                scheme.addObject(notificationObject);
            }
        }

        // This reset must come after the isChanged checks above; reversed, the schemes would never
        // be notified.
        Iterator propertyIterator = this.metaConfigurables.iterator();

        while (propertyIterator.hasNext()) {
            ConfigurableProperty property = (ConfigurableProperty) propertyIterator.next();
            property.resetChanged();
        }

        this.adminProperties.resetChanged();
        // The runtime configuration is built from this object after the flags are cleared.
        return new RuntimeRouteConfigurationImpl(this.repository, this);
    }

    @Override
    public void addFilter(ManagedFilter filter) {
        // The list stays free of duplicates by equals, and adding a filter that is already present
        // never calls edit().
        if (!this.filters.getValue().contains(filter)) {
            this.filters.edit().add(filter);
        }

    }

    @Override
    public void removeFilter(ManagedFilter filter) {
        if (this.filters.getValue().contains(filter)) {
            this.filters.edit().remove(filter);
        }

    }

    @Override
    public void addInputCommunicationPoint(ManagedCommunicationPoint point) {
        if (!this.inputCommunicationPoints.getValue().contains(point)) {
            this.inputCommunicationPoints.edit().add(point);
        }

    }

    @Override
    public void removeInputCommunicationPoint(ManagedCommunicationPoint point) {
        if (this.inputCommunicationPoints.getValue().contains(point)) {
            // Any firstFilters entry keyed by this point is dropped first, so no first-filter
            // mapping is left for an input that is gone.
            this.firstFilters.edit().remove(point);
            this.inputCommunicationPoints.edit().remove(point);
        }

    }

    @Override
    public void addOutputCommunicationPoint(ManagedCommunicationPoint point) {
        if (!this.outputCommunicationPoints.getValue().contains(point)) {
            this.outputCommunicationPoints.edit().add(point);
        }

    }

    @Override
    public void removeOutputCommunicationPoint(ManagedCommunicationPoint point) {
        if (this.outputCommunicationPoints.getValue().contains(point)) {
            this.outputCommunicationPoints.edit().remove(point);
        }

    }

    @Override
    public void removeDestinationReferences(Destination destination) {
        // Cascades the removal into each filter's own admin configuration, then strips the
        // destination from this route's first filters as well.
        Iterator filterIterator = this.filters.getValue().iterator();

        while (filterIterator.hasNext()) {
            ManagedFilter filter = (ManagedFilter) filterIterator.next();
            filter.getAdminConfiguration().removeDestinationReferences(destination);
        }

        this.removeDestinationFromFirstFilters(destination);
    }

    @Override
    public void addDefinition(DefinitionReference reference) {
        // Membership is tested with a freshly built RouteDefinitionConfiguration, so duplicates
        // are detected through that class's equals.
        RouteDefinitionConfiguration configuration = new RouteDefinitionConfiguration(reference);
        if (!this.definitions.getValue().contains(configuration)) {
            this.definitions.edit().add(configuration);
        }

    }

    @Override
    public void removeDefinition(DefinitionReference reference) {
        RouteDefinitionConfiguration configuration = new RouteDefinitionConfiguration(reference);
        if (this.definitions.getValue().contains(configuration)) {
            this.definitions.edit().remove(configuration);
        }

    }

    @Override
    public void setArchiveFields(List<String> fields) {
        // A null argument is stored as a new empty list rather than null.
        if (fields != null) {
            this.archiveFields.setValue(fields);
        } else {
            this.archiveFields.setValue(new ArrayList());
        }

    }

    @Override
    public void setDisplayName(String name) {
        this.displayName.setValue(name);
    }

    @Override
    public void addFirstFilters(Destination destination, List<Destination> firstFilterDestinations) {
        // The put is skipped only when the key already maps to an equal list; a different list
        // replaces the old one.
        if (!this.containsPropertyWithValue(this.firstFilters.getValue(), destination, firstFilterDestinations)) {
            this.firstFilters.edit().put(destination, firstFilterDestinations);
        }

    }

    /**
     * Works in two passes: first the destination is removed as a key, then it is removed from
     * inside every value list. Example: {A:[B,C], B:[C]} with B removed becomes {A:[B,C]}, then
     * {A:[C]}.
     */
    private void removeDestinationFromFirstFilters(Destination destination) {
        Map firstFilterMap = this.firstFilters.getValue();
        if (firstFilterMap.containsKey(destination)) {
            this.firstFilters.edit().remove(destination);
        }

        // The map is re-read after the key removal so that the second pass sees the current value.
        firstFilterMap = this.firstFilters.getValue();
        Iterator valueIterator = firstFilterMap.values().iterator();

        while (valueIterator.hasNext()) {
            List destinations = (List) valueIterator.next();
            // List.remove(Object) drops only the first occurrence of the destination in each list.
            if (destinations.remove(destination)) {
                // Mark the property as changed after the in-place removal
                this.firstFilters.edit();
            }
        }

    }

    @Override
    public void setPriority(int priority) {
        this.priority.setValue(priority);
    }

    @Override
    public void setStartupState(StartupState state) {
        this.startupState.setValue(state);
    }

    @Override
    public void setNotificationSchemes(Set<NotificationScheme> schemes) {
        this.notificationSchemes.setValue(schemes);
    }

    @Override
    public void addAdminProperty(String name, Object value) {
        // Re-adding a name with an equal value leaves the property untouched.
        if (!this.containsPropertyWithValue(this.adminProperties.getValue(), name, value)) {
            this.adminProperties.edit().put(name, value);
        }

    }

    /**
     * Returns true only when the key is present and its value equals the given one, with null
     * matching only null. Examples: {"x":null} with key "x" and value null gives true; an empty
     * map with null gives false.
     */
    private boolean containsPropertyWithValue(Map<?, ?> map, Object key, Object value) {
        if (map.containsKey(key)) {
            if (map.get(key) == null) {
                return value == null;
            } else {
                return map.get(key).equals(value);
            }
        } else {
            return false;
        }
    }

    @Override
    public void removeAdminProperty(String name) {
        Map properties = this.adminProperties.getValue();
        if (properties.containsKey(name)) {
            this.adminProperties.edit().remove(name);
        }

    }

    @Override
    public void defineRouteProperty(DefinitionReference reference, String propertyName, Collection<String> messages, Collection<String> values) {
        // Finds the definition for the reference, takes it out of the list and remembers its
        // position in index, then rebuilds it with this property replaced and reinserts it at that
        // position. If nothing matches, index ends at the list size, so a new definition is
        // appended.
        int index = 0;
        RouteDefinitionConfiguration definition = null;
        Iterator definitionIterator = this.definitions.getValue().iterator();

        while (definitionIterator.hasNext()) {
            RouteDefinitionConfiguration candidate = (RouteDefinitionConfiguration) definitionIterator.next();
            if (candidate.getDefinition().equals(reference)) {
                definition = candidate;
                definitionIterator.remove();
                break;
            }

            ++index;
        }

        RouteExtractedPropertyConfiguration routeProperty = null;
        List properties;
        if (definition != null) {
            // Copies the extracted properties so the old definition object is not altered.
            properties = new ArrayList(definition.getExtractedProperties());
        } else {
            properties = new ArrayList();
        }

        if (definition != null) {
            Iterator propertyIterator = properties.iterator();

            while (propertyIterator.hasNext()) {
                RouteExtractedPropertyConfiguration candidate = (RouteExtractedPropertyConfiguration) propertyIterator.next();
                if (candidate.getPropertyName().equals(propertyName)) {
                    routeProperty = candidate;
                    // The matched property is removed here and its rebuilt form is appended at the
                    // end, so a redefined property moves to the last position.
                    propertyIterator.remove();
                    break;
                }
            }
        }

        List entries;
        if (routeProperty != null) {
            entries = new ArrayList(routeProperty.getEntries());
        } else {
            entries = new ArrayList();
        }

        if (routeProperty != null) {
            Iterator entryIterator = entries.iterator();

            // Drop existing entries that the new entry replaces
            while (entryIterator.hasNext()) {
                RouteExtractedPropertyConfiguration.Entry entry = (RouteExtractedPropertyConfiguration.Entry) entryIterator.next();
                // An existing entry is replaced when both it and the new call have no messages, or
                // when it shares any message with the new call. Example: entries {m1,m2}->v1 and
                // {m3}->v2, with new messages {m2}: the first entry is dropped whole, so m1 loses
                // its mapping, and the second stays.
                if (entry.getMessages().size() == 0 && messages.size() == 0) {
                    entryIterator.remove();
                    continue;
                }

                Iterator messageIterator = messages.iterator();

                while (messageIterator.hasNext()) {
                    String message = (String) messageIterator.next();
                    if (entry.getMessages().contains(message)) {
                        entryIterator.remove();
                        break;
                    }
                }
            }
        }

        // The messages and values are copied, so later changes by the caller do not reach the
        // stored entry.
        entries.add(new RouteExtractedPropertyConfiguration.Entry(new HashSet(messages), new ArrayList(values)));
        properties.add(new RouteExtractedPropertyConfiguration(propertyName, entries));
        // Reinserts the definition at its original index; for an unmatched reference this is the
        // end of the list.
        this.definitions.edit().add(index, new RouteDefinitionConfiguration(reference, properties));
    }

    @Override
    public void deleteDefinedRouteProperty(DefinitionReference reference, String propertyName, Collection<String> messages) {
        // Uses the same search and reinsertion as defineRouteProperty. When no definition matches,
        // the list is left untouched and edit() is never called.
        int index = 0;
        RouteDefinitionConfiguration definition = null;
        Iterator definitionIterator = this.definitions.getValue().iterator();

        while (definitionIterator.hasNext()) {
            RouteDefinitionConfiguration candidate = (RouteDefinitionConfiguration) definitionIterator.next();
            if (candidate.getDefinition().equals(reference)) {
                definition = candidate;
                definitionIterator.remove();
                break;
            }

            ++index;
        }

        if (definition != null) {
            RouteExtractedPropertyConfiguration routeProperty = null;
            List properties = new ArrayList(definition.getExtractedProperties());
            Iterator propertyIterator = properties.iterator();

            while (propertyIterator.hasNext()) {
                RouteExtractedPropertyConfiguration candidate = (RouteExtractedPropertyConfiguration) propertyIterator.next();
                if (candidate.getPropertyName().equals(propertyName)) {
                    routeProperty = candidate;
                    propertyIterator.remove();
                    break;
                }
            }

            if (routeProperty != null) {
                List entries = new ArrayList(routeProperty.getEntries());
                Iterator entryIterator = entries.iterator();

                // Drop the entries matching the given messages
                while (entryIterator.hasNext()) {
                    RouteExtractedPropertyConfiguration.Entry entry = (RouteExtractedPropertyConfiguration.Entry) entryIterator.next();
                    // An entry is deleted when both it and the call have no messages, or when it
                    // contains any of the given messages.
                    if (entry.getMessages().size() == 0 && messages.size() == 0) {
                        entryIterator.remove();
                        continue;
                    }

                    Iterator messageIterator = messages.iterator();

                    while (messageIterator.hasNext()) {
                        String message = (String) messageIterator.next();
                        if (entry.getMessages().contains(message)) {
                            entryIterator.remove();
                            break;
                        }
                    }
                }

                // A property whose entries all matched is dropped from the definition entirely.
                // Example: a single entry {m1}, deleted with {m1}, leaves no entries, so the
                // property is removed.
                if (entries.size() != 0) {
                    properties.add(new RouteExtractedPropertyConfiguration(propertyName, entries));
                }
            }

            // The definition is reinserted even when the property name was not found, in which
            // case only its position and contents are carried over unchanged.
            this.definitions.edit().add(index, new RouteDefinitionConfiguration(reference, properties));
        }
    }

    @Override
    public String getFolderPath() {
        // Always throws, so callers of this interface method must not use it on this class.
        throw new UnsupportedOperationException(FOLDER_PATH_MESSAGE);
    }
}
