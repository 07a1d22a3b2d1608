/*
 * Builds a route's runtime configuration from two sets of stored properties and applies it to a
 * managed route. initialise reads text properties, parses them into ID lists or maps through
 * ConfigurationParser, and resolves each ID against the Repository, logging and skipping any that
 * cannot be found. Route definitions come from two sources: names found in the extracted-property
 * map, and the remaining names from the definition list, which get an empty property list. All
 * results go into an AdminRouteConfigurationImpl, which is handed to route.rebuild as the last
 * step. Property keys and log texts are read from STRINGS, which the static initialiser fills at
 * class load.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.ConfigurationParser;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.RouteDefinitionConfiguration;
import com.ixtero.rhapsody.configuration.RouteExtractedPropertyConfiguration;
import com.ixtero.rhapsody.configuration.StartupState;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.definition.DefinitionFileNotFoundException;
import com.ixtero.rhapsody.configuration.definition.DefinitionReference;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.repository.CommunicationPointNotFoundException;
import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;
import com.ixtero.rhapsody.configuration.repository.FilterNotFoundException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.route.AdminRouteConfigurationImpl;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.notification.NotificationSchemeNotFoundException;
import com.ixtero.rhapsody.notification.RouteNotificationObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds the target route, its ID and the repository for initialisation; instances keep no other
 * state between calls.
 */
public class RouteInitialiser {
    private static final Logger LOG = Logger.getLogger(RouteInitialiser.class.getName());
    private final ManagedRoute route;
    private final Repository repository;
    private final int routeID;
    /**
     * Lookup table of property keys and log message fragments, indexed by position; it is filled
     * once in the static block and read by the methods below.
     */
    private static final String[] STRINGS;

    static {
        // Encoded string table, decoded once at class load
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        // The decoded table keeps the same length and index order as the encoded one, so each
        // index names the same entry in both.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes a string with a repeating five value key
    private static String decode(String encoded) {
        // The key cycles by position, so character 0 and character 5 use the same value; XOR with
        // the same key restores its input, so applying decode twice returns the text it was given.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes each decoded entry the canonical String instance, so equal entries share
        // one object.
        return new String(chars).intern();
    }

    /**
     * Stores the route and repository for use in initialise; the route ID is kept as given and
     * goes into the rebuilt configuration and into each RouteNotificationObject created.
     */
    public RouteInitialiser(int theRouteID, ManagedRoute theRoute, Repository theRepository) {
        // These checks run only when assertions are enabled; otherwise null arguments are stored
        // and fail later, on first use.
        assert(theRoute != null);
        assert(theRepository != null);

        routeID = theRouteID;
        route = theRoute;
        repository = theRepository;
    }

    /**
     * Reads the route settings from theRouteProperties, resolves IDs to repository objects, and
     * rebuilds the route once at the end, so the route is not rebuilt if a parse step throws
     * first. IDs that do not resolve are logged and dropped, while a non-numeric filter,
     * destination or communication point ID, or an unknown startup state name, throws out of this
     * method.
     */
    @SuppressWarnings("unchecked")
    public void initialise(ConfigurationProperties theRouteProperties, ConfigurationProperties theAdminProperties) {
        String name = theRouteProperties.getProperty(STRINGS[18]);
        List<ManagedFilter> filters = getFilterObjects(theRouteProperties, name);
        List<ManagedCommunicationPoint> inputCommPoints = getInputCommPointObjects(theRouteProperties, name);
        List<ManagedCommunicationPoint> outputCommPoints = getOutputCommPointObjects(theRouteProperties, name);
        Map<Destination, List<Destination>> firstFilters = getFirstFilterObjects(theRouteProperties, name);
        int priority = getPriority(theRouteProperties);
        StartupState startupState = getStartupState(theRouteProperties);
        // Runs after both communication point lists are resolved, because each scheme is told
        // which communication point IDs belong to this route; it also registers objects on the
        // schemes before the route is rebuilt.
        Set<NotificationScheme> notificationSchemes = getNotificationSchemes(theRouteProperties.getProperty(STRINGS[21]), name, inputCommPoints, outputCommPoints);

        List<String> definitionOrder = getRouteList(theRouteProperties, STRINGS[19]);
        List<String> definitionNames = getRouteList(theRouteProperties, STRINGS[17]);
        Map<String, ?> oldMapStructure = getRouteMap(theRouteProperties, STRINGS[20]);
        // The decoded map is regrouped from script name to definition name, giving each definition
        // the extracted property settings of every matching script.
        Map<String, List<RouteExtractedPropertyConfiguration>> definitionPropertyInfo = parseTheOldMapStructure((Map<String, Map<String, ?>>) oldMapStructure);
        // When definitionNames is non-empty, this call removes from it each name it handles, so
        // the next step sees only names that had no extracted properties.
        List<RouteDefinitionConfiguration> routeDefinitions = createRouteDefinitionObjects(definitionNames, definitionPropertyInfo, name);

        // Adds a definition with no extracted properties for each name left in definitionNames
        // that is not already in routeDefinitions.
        addRemainingDefinitions(definitionNames, routeDefinitions, name);

        // Admin settings are passed through ConfigurationImpl to get them as a map of property
        // name to value.
        Map<String, Object> adminProperties = new ConfigurationImpl(theAdminProperties.getAsProperties()).getProperties();
        AdminRouteConfigurationImpl config = new AdminRouteConfigurationImpl(repository, routeID, name, priority, inputCommPoints, outputCommPoints, filters, firstFilters, startupState, notificationSchemes, definitionOrder, routeDefinitions, adminProperties);
        // The route is rebuilt from the finished configuration only after every lookup above has
        // completed.
        route.rebuild(config);
    }

    /**
     * Collects the IDs of all input and output communication points, then, for each scheme ID in
     * the text, looks up the scheme, registers one RouteNotificationObject for this route on it
     * and keeps it in the returned set. Every RouteNotificationObject created here gets the same
     * commPointsInRoute set instance. A non-numeric ID or an unknown scheme is logged and skipped,
     * so for the IDs 3, x and 9, where 9 does not exist, the result holds only scheme 3.
     */
    private Set<NotificationScheme> getNotificationSchemes(String notificationSchemesAsText, String routeName, List<ManagedCommunicationPoint> inputCommPoints, List<ManagedCommunicationPoint> outputCommPoints) {
        // A set, so a communication point used for both input and output is counted once.
        Set<Integer> commPointsInRoute = new HashSet();

        Iterator iterator = inputCommPoints.iterator();
        while (iterator.hasNext()) {
            ManagedCommunicationPoint commPoint = (ManagedCommunicationPoint) iterator.next();
            commPointsInRoute.add(commPoint.getID());
        }

        iterator = outputCommPoints.iterator();
        while (iterator.hasNext()) {
            ManagedCommunicationPoint commPoint = (ManagedCommunicationPoint) iterator.next();
            commPointsInRoute.add(commPoint.getID());
        }

        List notificationSchemeIDs = ConfigurationParser.parseListOfStrings(notificationSchemesAsText);

        Set notificationSchemes = new HashSet();
        iterator = notificationSchemeIDs.iterator();
        while (iterator.hasNext()) {
            String notificationSchemeID = (String) iterator.next();
            try {
                int nsID = Integer.parseInt(notificationSchemeID);

                NotificationScheme scheme = repository.getNotificationService().getNotificationScheme(nsID);
                // Each call to initialise adds a new object to the scheme; nothing here removes
                // objects added by earlier calls.
                scheme.addObject(new RouteNotificationObject(this.routeID, commPointsInRoute));
                notificationSchemes.add(scheme);
            } catch (NumberFormatException nfe) {
                LOG.error(STRINGS[33] + routeName + "", nfe);
            } catch (NotificationSchemeNotFoundException ex) {
                LOG.error(STRINGS[32] + notificationSchemeID + STRINGS[31] + routeName + "");
            }
        }
        return notificationSchemes;
    }

    /**
     * Resolves each filter ID in list order. IDs are trimmed before parsing, so " 12" is read as
     * 12, but a non-numeric ID throws NumberFormatException to the caller. Filters missing from
     * the repository are logged and left out.
     */
    private List<ManagedFilter> getFilterObjectsForIDs(String routeName, List<String> theFilterIDs) {
        List filterList = new ArrayList();
        Iterator iterator = theFilterIDs.iterator();
        while (iterator.hasNext()) {
            String filterID = (String) iterator.next();
            int id = Integer.parseInt(filterID.trim());
            try {
                filterList.add(repository.getFilter(id));
            } catch (FilterNotFoundException ex) {
                LOG.error(STRINGS[29] + id + STRINGS[28] + routeName + STRINGS[12], ex);
            }
        }
        return filterList;
    }

    /**
     * Decodes the first-filter map, keyed by source destination ID with a list of destination IDs
     * as each value, and resolves it to Destination objects.
     */
    @SuppressWarnings("unchecked")
    private Map<Destination, List<Destination>> getFirstFilterObjects(ConfigurationProperties theRouteProperties, String theRouteName) {
        return getObjectsForFirstFilters(theRouteName, (Map<String, List<String>>) getRouteMap(theRouteProperties, STRINGS[6]));
    }

    private List<ManagedCommunicationPoint> getOutputCommPointObjects(ConfigurationProperties theRouteProperties, String theRouteName) {
        return getOutputCommPointObjectsFromIDs(getRouteList(theRouteProperties, STRINGS[30]), theRouteName);
    }

    private List<ManagedCommunicationPoint> getInputCommPointObjects(ConfigurationProperties theRouteProperties, String theRouteName) {
        return getInputCommPointObjectsFromIDs(getRouteList(theRouteProperties, STRINGS[3]), theRouteName);
    }

    private List<ManagedFilter> getFilterObjects(ConfigurationProperties theRouteProperties, String theRouteName) {
        return getFilterObjectsForIDs(theRouteName, getRouteList(theRouteProperties, STRINGS[8]));
    }

    /**
     * Parses a list-valued property; a null result from the parser becomes an empty list, so
     * callers can iterate without a null check.
     */
    @SuppressWarnings("unchecked")
    private List<String> getRouteList(ConfigurationProperties theRouteProperties, String theList) {
        List definitionList = ConfigurationParser.parseListOfStrings(theRouteProperties.getProperty(theList));
        if (definitionList == null) {
            definitionList = Collections.emptyList();
        }
        return definitionList;
    }

    /**
     * Decodes a map-valued property with ConfigurationParser.decodeObject, and a null result
     * becomes an empty map. The cast expects the decoded object to be a Map, so any other non-null
     * type throws ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    private Map<String, ?> getRouteMap(ConfigurationProperties theRouteProperties, String theList) {
        String firstFilterText = theRouteProperties.getProperty(theList);
        Map firstFilterMap = (Map) ConfigurationParser.decodeObject(firstFilterText);
        if (firstFilterMap == null) {
            firstFilterMap = Collections.emptyMap();
        }
        return firstFilterMap;
    }

    /**
     * Resolves the source ID and each target ID with repository.getDestination. A missing target
     * is logged and skipped; a source with no resolved targets is logged and left out; a missing
     * source drops its whole entry. For 5 -> [7, 9] with 9 unknown, the result maps destination 5
     * to a list holding only destination 7.
     */
    private Map<Destination, List<Destination>> getObjectsForFirstFilters(String theRouteName, Map<String, List<String>> theFirstFilterMap) {
        Map objectList = new HashMap();

        Iterator iterator = theFirstFilterMap.entrySet().iterator();
        Map.Entry nextEntry;
        while (iterator.hasNext()) {
            nextEntry = (Map.Entry) iterator.next();
            // Keys and target IDs are parsed without trimming, and a non-numeric value throws
            // NumberFormatException out of the loop.
            int sourceDestinationID = Integer.parseInt((String) nextEntry.getKey());
            List<String> destinations = (List) nextEntry.getValue();

            try {
                Destination source = repository.getDestination(sourceDestinationID);

                List<Destination> destinationList = new ArrayList();
                Iterator destinationIterator = destinations.iterator();
                while (destinationIterator.hasNext()) {
                    String destinationID = (String) destinationIterator.next();
                    int id = Integer.parseInt(destinationID);
                    try {
                        Destination dest = repository.getDestination(id);
                        destinationList.add(dest);
                    } catch (ComponentNotFoundException ex) {
                        LOG.error(STRINGS[15] + id + STRINGS[9] + sourceDestinationID + STRINGS[16] + theRouteName + STRINGS[12], ex);
                    }
                }
                // A source is kept only with at least one resolved target, so the returned map
                // holds no empty lists.
                if (destinationList.size() == 0) {
                    LOG.error(STRINGS[10] + source + STRINGS[16] + theRouteName + STRINGS[11]);
                } else {
                    objectList.put(source, destinationList);
                }
            } catch (ComponentNotFoundException ex) {
                LOG.error(STRINGS[14] + sourceDestinationID + STRINGS[16] + theRouteName + STRINGS[13], ex);
            }
        }

        return objectList;
    }

    /**
     * A missing or empty value means DONT_START; any other text must match a StartupState constant
     * name exactly, or valueOf throws IllegalArgumentException.
     */
    private StartupState getStartupState(ConfigurationProperties theRouteProperties) {
        String text = theRouteProperties.getProperty(STRINGS[4]);
        if ((text == null) || (text.length() == 0)) {
            return StartupState.DONT_START;
        }
        return StartupState.valueOf(text);
    }

    /**
     * A missing property also lands in the catch, because Integer.parseInt(null) throws
     * NumberFormatException, so both missing and non-numeric text give 2.
     */
    private int getPriority(ConfigurationProperties theRouteProperties) {
        try {
            return Integer.parseInt(theRouteProperties.getProperty(STRINGS[5]));
        } catch (NumberFormatException e) {
            // fall back to the default priority
        }
        return 2;
    }

    /**
     * Resolves input communication point IDs in list order; an unknown ID is logged and skipped,
     * and a non-numeric one throws NumberFormatException.
     */
    private List<ManagedCommunicationPoint> getInputCommPointObjectsFromIDs(List<String> theInputCommPointIDs, String theRouteName) {
        List commPoints = new ArrayList();
        Iterator iterator = theInputCommPointIDs.iterator();

        while (iterator.hasNext()) {
            String commPointID = (String) iterator.next();
            int id = Integer.parseInt(commPointID);
            try {
                commPoints.add(repository.getCommunicationPoint(id));
            } catch (CommunicationPointNotFoundException ex) {
                LOG.error(STRINGS[2] + id + STRINGS[1] + theRouteName + STRINGS[0], ex);
            }
        }
        return commPoints;
    }

    /**
     * Same lookup as the input version, differing only in the log text fragment used for an
     * unknown ID.
     */
    private List<ManagedCommunicationPoint> getOutputCommPointObjectsFromIDs(List<String> theOutputCommPointIDs, String theRouteName) {
        List commPoints = new ArrayList();
        Iterator iterator = theOutputCommPointIDs.iterator();

        while (iterator.hasNext()) {
            String commPointID = (String) iterator.next();
            int id = Integer.parseInt(commPointID);
            try {
                commPoints.add(repository.getCommunicationPoint(id));
            } catch (CommunicationPointNotFoundException ex) {
                LOG.error(STRINGS[2] + id + STRINGS[7] + theRouteName + STRINGS[0], ex);
            }
        }
        return commPoints;
    }

    /**
     * Turns a map from script name to script settings into a map from definition name to a list of
     * RouteExtractedPropertyConfiguration, one for each script that names that definition. Scripts
     * whose type entry is missing or not equal to STRINGS[27] are ignored, as are scripts without
     * a STRINGS[17] entity map.
     */
    private Map<String, List<RouteExtractedPropertyConfiguration>> parseTheOldMapStructure(Map<String, Map<String, ?>> theOldStructure) {
        Map propertiesMap = new HashMap();

        Iterator entryIterator = theOldStructure.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry nextEntry = (Map.Entry) entryIterator.next();
            String scriptName = (String) nextEntry.getKey();
            Map entries = (Map) nextEntry.getValue();
            String type = (String) entries.get(STRINGS[25]);
            if ((type != null) && (type.equals(STRINGS[27]))) {
                Map<String, Map> entityMap = (Map) entries.get(STRINGS[17]);
                if (entityMap != null) {
                    Iterator entityIterator = entityMap.entrySet().iterator();
                    while (entityIterator.hasNext()) {
                        Map.Entry nextEntityEntry = (Map.Entry) entityIterator.next();
                        String entity = (String) nextEntityEntry.getKey();
                        Map entryMap = (Map) nextEntityEntry.getValue();
                        // Gets or creates the list for this definition, so several scripts naming
                        // the same definition append to one list.
                        List<RouteExtractedPropertyConfiguration> propertyList = (List) propertiesMap.get(entity);
                        if (null == propertyList) {
                            propertyList = new ArrayList();
                            propertiesMap.put(entity, propertyList);
                        }
                        List<Set<String>> ruleList = (List) entryMap.get(STRINGS[26]);
                        List<List<String>> routeDestinations = (List) entryMap.get(STRINGS[24]);

                        List<RouteExtractedPropertyConfiguration.Entry> propertyEntries = new ArrayList();
                        Iterator ruleIterator = ruleList.iterator();
                        // Rule sets and destination lists are paired by index, and the loop stops
                        // at the end of the shorter list, so 3 rule sets with 2 destination lists
                        // give 2 entries.
                        for (Iterator destinationIterator = routeDestinations.iterator(); ruleIterator.hasNext() && destinationIterator.hasNext();) {
                            List<String> listOfRules = (List) ruleIterator.next();
                            List<String> listOfDestinations = (List) destinationIterator.next();
                            // Rules are copied into a HashSet, which drops duplicate rules and
                            // does not keep their order.
                            RouteExtractedPropertyConfiguration.Entry newEntry = new RouteExtractedPropertyConfiguration.Entry(new HashSet(listOfRules), listOfDestinations);
                            propertyEntries.add(newEntry);
                        }
                        propertyList.add(new RouteExtractedPropertyConfiguration(scriptName, propertyEntries));
                    }
                }
            }
        }
        return propertiesMap;
    }

    /**
     * Builds one RouteDefinitionConfiguration per definition name in the property map, in that
     * map's iteration order, and drops names whose definition file cannot be found. Each name is
     * also removed from theDefinitionOrder, which in initialise is the definition names list, so a
     * name that failed here is not retried by addRemainingDefinitions.
     */
    private List<RouteDefinitionConfiguration> createRouteDefinitionObjects(List<String> theDefinitionOrder, Map<String, List<RouteExtractedPropertyConfiguration>> definitionPropertyInfo, String theRouteName) {
        List<RouteDefinitionConfiguration> routeDefinitions = new ArrayList();
        Iterator<Map.Entry<String, List<RouteExtractedPropertyConfiguration>>> iterator = definitionPropertyInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<RouteExtractedPropertyConfiguration>> entry = iterator.next();
            String name = entry.getKey();
            List<RouteExtractedPropertyConfiguration> entries = entry.getValue();

            RouteDefinitionConfiguration definitionObject = createDefinitionReference(name, entries, theRouteName);
            if (definitionObject != null) {
                routeDefinitions.add(definitionObject);
            }

            // Skips the removal when the list is empty, as it is when the property gave no list.
            int size = theDefinitionOrder.size();
            if (size != 0) {
                theDefinitionOrder.remove(name);
            }
        }

        return routeDefinitions;
    }

    /**
     * Looks up the definition by name and wraps its reference with the given properties; on
     * DefinitionFileNotFoundException it logs and returns null, which both callers check before
     * adding.
     */
    private RouteDefinitionConfiguration createDefinitionReference(String theDefinitionName, List<RouteExtractedPropertyConfiguration> theProperties, String theRouteName) {
        try {
            DefinitionReference ref = repository.getDefinition(theDefinitionName).getReference(theDefinitionName);
            return new RouteDefinitionConfiguration(ref, theProperties);

        } catch (DefinitionFileNotFoundException ex) {
            LOG.error(STRINGS[22] + theDefinitionName + STRINGS[23] + theRouteName + STRINGS[11], ex);
        }
        return null;
    }

    /**
     * For each name, scans the definitions already built for one with the same name and, if none
     * matches, builds one with an empty property list. The scan is linear, so the work grows with
     * the number of names times the number of definitions; a name that still fails to resolve is
     * logged by createDefinitionReference and skipped.
     */
    private void addRemainingDefinitions(List<String> theDefinitionNames, List<RouteDefinitionConfiguration> theRouteDefinitions, String theRouteName) {
        // One immutable empty list is shared by every definition created here.
        List emptyPropertyList = Collections.emptyList();
        Iterator iterator = theDefinitionNames.iterator();
        while (iterator.hasNext()) {
            String definitionName = (String) iterator.next();

            boolean found = false;
            Iterator definitionIterator = theRouteDefinitions.iterator();
            while (definitionIterator.hasNext()) {
                RouteDefinitionConfiguration definitionConfig = (RouteDefinitionConfiguration) definitionIterator.next();
                // Matching uses the name reported by the definition itself, compared exactly with
                // equals.
                boolean match = definitionConfig.getDefinition().getDefinitionName().equals(definitionName);
                if (match) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                RouteDefinitionConfiguration definitionObject = createDefinitionReference(definitionName, emptyPropertyList, theRouteName);
                if (definitionObject != null)
                    theRouteDefinitions.add(definitionObject);
            }
        }
    }
}
