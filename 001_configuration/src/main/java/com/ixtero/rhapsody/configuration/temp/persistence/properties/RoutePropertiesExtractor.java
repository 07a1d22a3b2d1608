/*
 * Flattens a RuntimeRouteConfiguration into two ConfigurationProperties objects: meta properties
 * built attribute by attribute, and admin properties built from the configuration's admin
 * properties. Related objects such as filters, communication points and notification schemes are
 * reduced to integer IDs and joined with ConfigurationParser.listToString, while maps are encoded
 * with ConfigurationParser.encodeObject. Property keys come from a static string table decoded
 * once when the class loads. The extractor holds only the configuration it was built with, so each
 * getter reads that configuration again on every call.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationParser;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.RouteDefinitionConfiguration;
import com.ixtero.rhapsody.configuration.RouteExtractedPropertyConfiguration;
import com.ixtero.rhapsody.configuration.route.RuntimeRouteConfiguration;
import com.ixtero.rhapsody.notification.NotificationScheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutePropertiesExtractor
{
    /**
     * Source of every value written by both getters; it is assigned once in the constructor.
     */
    private final RuntimeRouteConfiguration configuration;

    // encoded string table, decoded once on class load
    private static final String[] STRINGS = decode(new String[] {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    }, new int[] {33, 93, 108, 55, 70});


    /**
     * Each output character is input character j XOR-ed with key[j % key.length], so the key
     * repeats cyclically; with a five-entry key, character 7 uses key[2]. Results are interned, so
     * equal decoded strings share one instance.
     */
    private static String[] decode(String[] encoded, int[] key)
    {
        String[] decoded = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++)
        {
            char[] chars = encoded[i].toCharArray();
            for(int j = 0; j < chars.length; j++)
            {
                chars[j] = (char)(chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }

        return decoded;
    }


    public RoutePropertiesExtractor(RuntimeRouteConfiguration configuration)
    {
        this.configuration = configuration;
    }


    /**
     * Writes one property per route attribute, in a fixed order, into a new
     * ConfigurationProperties. A ConfigurationException from any step skips the remaining writes;
     * the catch only asserts, so with assertions disabled the caller receives the properties
     * written up to that point.
     */
    public ConfigurationProperties getRouteMetaProperties()
    {
        ConfigurationProperties props = new ConfigurationProperties();
        try
        {
            props.setProperty(STRINGS[7], ComponentType.ROUTE_TYPE.getName());
            props.setProperty(STRINGS[6], configuration.getDisplayName());
            props.setProperty(STRINGS[0],
                ConfigurationParser.listToString(
                    getDestinationIDs(configuration.getFilters())));

            // Startup state and priority are stored as text, e.g. priority 5 becomes "5".
            props.setProperty(STRINGS[1],
                configuration.getStartupState().toString());

            props.setProperty(STRINGS[4], Integer.toString(configuration.getPriority()));

            props.setProperty(STRINGS[9],
                ConfigurationParser.listToString(
                    getDestinationIDs(configuration.getInputCommunicationPoints())));

            props.setProperty(STRINGS[3],
                ConfigurationParser.listToString(
                    getDestinationIDs(configuration.getOutputCommunicationPoints())));

            // First filters are keyed by origin destination; they become a map from origin ID to
            // the IDs of its first filters before encoding, e.g. origin 3 with filters 8 and 9
            // gives {3=[8, 9]}.
            props.setProperty(STRINGS[10], mapToString(
                getFirstFilterIDs(configuration.getFirstFilters())));

            props.setProperty(STRINGS[5],
                ConfigurationParser.listToString(getDefinitions()));

            props.setProperty(STRINGS[12],
                ConfigurationParser.listToString(configuration.getArchiveFields()));

            props.setProperty(STRINGS[8], mapToString(getProperties()));

            props.setProperty(STRINGS[2],
                ConfigurationParser.listToString(
                    getNotificationSchemeIds(configuration.getNotificationSchemes())));
        }
        catch(ConfigurationException e)
        {
            assert false : STRINGS[11];
        }

        return props;
    }


    /**
     * Replaces each Destination key and value list with IDs; if two origins report the same ID,
     * whichever comes later in the source map's iteration wins. The result is a HashMap, so no
     * entry order is kept.
     */
    private Map<Integer,List<Integer>> getFirstFilterIDs(Map<Destination,List<Destination>> firstFilterMap)
    {
        Map<Integer,List<Integer>> firstFilterIDs = new HashMap<Integer,List<Integer>>();
        for(Map.Entry<Destination,List<Destination>> entry : firstFilterMap.entrySet())
        {
            Destination origin = entry.getKey();
            List<Destination> filters = entry.getValue();
            firstFilterIDs.put(origin.getID(), getDestinationIDs(filters));
        }

        return firstFilterIDs;
    }


    /**
     * Keeps input order and duplicates, one ID per destination; an empty input gives an empty
     * list.
     */
    private List<Integer> getDestinationIDs(List<? extends Destination> destinations)
    {
        List<Integer> list = new ArrayList<Integer>();
        for(Destination dest : destinations)
        {
            list.add(dest.getID());
        }

        return list;
    }


    /**
     * Same approach as getDestinationIDs, following the collection's own iteration order.
     */
    private List<Integer> getNotificationSchemeIds(Collection<NotificationScheme> notificationSchemes)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for(NotificationScheme scheme : notificationSchemes)
        {
            ids.add(scheme.getId());
        }

        return ids;
    }


    /**
     * Routes every map-valued property through the same ConfigurationParser encoding.
     */
    private String mapToString(Map<?,?> map)
    {
        return ConfigurationParser.encodeObject(map);
    }


    // property name > (type entry, definition name > (message lists, field lists))
    private Map<String,Map<String,Object>> getProperties()
    {
        // Groups extracted properties by property name across all route definitions. The first
        // time a name is seen its entry is created with a fixed type marker and an empty
        // per-definition map; later definitions extracting the same name add to that same entry.
        Map<String,Map<String,Object>> propertyPatterns =
            new HashMap<String,Map<String,Object>>();

        for(RouteDefinitionConfiguration defConfig : configuration.getDefinitions())
        {
            for(RouteExtractedPropertyConfiguration extractedProp :
                defConfig.getExtractedProperties())
            {
                Map<String,Object> patterns =
                    propertyPatterns.get(extractedProp.getPropertyName());
                if(null == patterns)
                {
                    patterns = new HashMap<String,Object>();
                    patterns.put(STRINGS[13], STRINGS[14]);
                    Map<String,Map<String,List<List<String>>>> messagePatterns =
                        new HashMap<String,Map<String,List<List<String>>>>();
                    patterns.put(STRINGS[5], messagePatterns);

                    propertyPatterns.put(extractedProp.getPropertyName(), patterns);
                }

                // Each definition puts a fresh message/field pair under its definition name, so if
                // one definition extracts the same property name twice, only the last pair
                // remains.
                Map<String,Map<String,List<List<String>>>> patternMap =
                    (Map<String,Map<String,List<List<String>>>>)patterns.get(STRINGS[5]);

                Map<String,List<List<String>>> messagePattern =
                    new HashMap<String,List<List<String>>>();
                patternMap.put(defConfig.getDefinition().getDefinitionName(), messagePattern);

                List<List<String>> messages = new ArrayList<List<String>>();
                messagePattern.put(STRINGS[15], messages);

                List<List<String>> fields = new ArrayList<List<String>>();
                messagePattern.put(STRINGS[16], fields);

                // The messages and fields lists are parallel: index i of both comes from entry i,
                // e.g. two entries give messages [[m1],[m2]] and fields [[f1],[f2]].
                for(RouteExtractedPropertyConfiguration.Entry entry : extractedProp.getEntries())
                {
                    // store copies of the entry's lists
                    messages.add(new ArrayList<String>(entry.getMessages()));
                    fields.add(new ArrayList<String>(entry.getFields()));
                }
            }
        }

        return propertyPatterns;
    }


    /**
     * Names follow the order of configuration.getDefinitions(); duplicates are kept.
     */
    private List<String> getDefinitions()
    {
        List<String> definitionNames = new ArrayList<String>();
        for(RouteDefinitionConfiguration definitionConfig :
            configuration.getDefinitions())
        {
            definitionNames.add(definitionConfig.getDefinition().getDefinitionName());
        }

        return definitionNames;
    }


    /**
     * Admin properties come straight from the configuration, not through the keyed mapping used
     * for meta properties.
     */
    public ConfigurationProperties getRouteAdminProperties()
    {
        return new ConfigurationProperties(configuration.getAdminProperties());
    }
}
