/*
 * Turns a RuntimeFilterConfiguration into three ConfigurationProperties objects: the stored config
 * properties, the admin properties, and a meta set built here. The meta set holds the filter type
 * ID, display name and component kind, the optional no-match and error destination IDs, and the
 * conditional destinations flattened into parallel lists. Those lists are indexed by destination
 * position, so the entries at one index across every list describe one destination. Each getter
 * reads the held configuration afresh when it is called.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.ConfigurationParser;
import com.ixtero.rhapsody.configuration.filter.RuntimeFilterConfiguration;
import com.ixtero.rhapsody.configuration.filter.condition.Condition;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.filter.condition.JSCondition;
import com.ixtero.rhapsody.configuration.filter.condition.ListAndCondition;
import com.ixtero.rhapsody.configuration.filter.condition.RegExPropertyCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterPropertiesExtractor
{
    private static final int[] KEY = {60, 37, 80, 106, 75};

    // Property keys and messages are stored XOR-encoded
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Source of every value this extractor emits; only the reference is kept, so each getter sees
     * the configuration's current state.
     */
    private final RuntimeFilterConfiguration configuration;

    /**
     * XORs each character with the key entry at its index modulo the key length, then interns the
     * result; applying it twice with the same key gives back the input.
     */
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for(int i = 0; i < chars.length; ++i)
        {
            chars[i] = (char)(chars[i] ^ KEY[i % KEY.length]);
        }
        return new String(chars).intern();
    }

    public FilterPropertiesExtractor(RuntimeFilterConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public ConfigurationProperties getFilterConfigProperties()
    {
        ConfigurationImpl storedConfiguration = configuration.getStoredConfiguration();
        // A null stored configuration would throw NullPointerException here.
        return new ConfigurationProperties(storedConfiguration.getProperties());
    }

    public ConfigurationProperties getFilterAdminProperties()
    {
        return new ConfigurationProperties(configuration.getAdminProperties());
    }

    public ConfigurationProperties getFilterMetaProperties()
    {
        ConfigurationProperties result = new ConfigurationProperties();
        try
        {
            // Type ID, display name and component kind are set on every call; the keys below are
            // set only when their data exists.
            result.setProperty(STRINGS[1], configuration.getType().getID());
            result.setProperty(STRINGS[7], configuration.getDisplayName());
            result.setProperty(STRINGS[9], ComponentType.FILTER_TYPE.getName());
            
            // The no-match and error destinations are optional, so their keys are left out rather
            // than written empty when absent.
            Integer destinationID = getNoMatchDestinationID();
            if(null != destinationID)
            {
                result.setProperty(STRINGS[0], destinationID.toString());
            }
            
            destinationID = getErrorDestinationID();
            if(null != destinationID)
            {
                result.setProperty(STRINGS[8], destinationID.toString());
            }

            List<ConditionalDestination> destinations = configuration.getDestinations();            
            List<Integer> destinationIDs = new ArrayList<Integer>();
            List<String> jsConditions = new ArrayList<String>();
            List<String> propertyConditions = new ArrayList<String>();
            List<List<String>> propertyValues = new ArrayList<List<String>>();
            // Fills the four lists in place and reports whether any destination had a JavaScript
            // condition.
            boolean isScripted = processConditionDestinations(destinations, destinationIDs, jsConditions, propertyConditions, propertyValues);
            
            result.setProperty(STRINGS[4], ConfigurationParser.listToString(destinationIDs));
            // Scripts are written only when at least one destination is scripted; otherwise the
            // list would hold nothing but placeholders.
            if(isScripted)
            {
                result.setProperty(STRINGS[2], ConfigurationParser.listToString(jsConditions));
            }
            
            // Property names and their value lists are written together or not at all, so the two
            // keys always stay index-aligned.
            if(!propertyConditions.isEmpty())
            {
                result.setProperty(STRINGS[5], ConfigurationParser.listToString(propertyConditions));
                result.setProperty(STRINGS[3], ConfigurationParser.listOfListsToString(propertyValues));
            }
        }
        catch (ConfigurationException e)
        {
// Not expected for properties built from the runtime configuration
            assert false : STRINGS[6];
        }
        // With assertions disabled, a ConfigurationException is swallowed and only the properties
        // set before it are returned.
        return result;
    }

    private Integer getErrorDestinationID()
    {
        // Returns null when there is no error destination; otherwise returns that destination's
        // ID.
        return configuration.getErrorDestination() == null ? null : configuration.getErrorDestination().getID();
    }

    private Integer getNoMatchDestinationID()
    {
    	return configuration.getNoMatchDestination() == null ? null : configuration.getNoMatchDestination().getID();
    }

    /**
     * Gives every destination exactly one entry in destinationIDs and jsConditions, and one value
     * per property across all destinations. For example, take destination 0 with a regex on
     * "a"="x", destination 1 with JS, and destination 2 with a ListAnd of "a"="y" and "b"="z". The
     * results are jsConditions ["", code, ""], a ["x","","y"] and b ["","","z"], and the method
     * returns true.
     */
    private boolean processConditionDestinations(List<ConditionalDestination> destinations,
                                                 List<Integer> destinationIDs,
                                                 List<String> jsConditions,
                                                 List<String> propertyNames,
                                                 List<List<String>> propertyValues)
    {
        boolean isScripted = false;
        // Maps each property name to its values, indexed by destination position.
        Map<String, List<String>> propValues = new HashMap<String, List<String>>();
        int counter = 0;
        for(ConditionalDestination destination: destinations)
        {
            destinationIDs.add(getDestinationID(destination));

            if(destination.getCondition() instanceof JSCondition)
            {
                isScripted = true;
                jsConditions.add(((JSCondition)destination.getCondition()).getCode());
            }
            else
            {
                // The placeholder keeps jsConditions the same length as destinationIDs.
                jsConditions.add("");
                if(destination.getCondition() instanceof RegExPropertyCondition)
                {
                    RegExPropertyCondition condition = (RegExPropertyCondition)destination.getCondition();
                    setPropValue(propValues, condition.getPropertyName(), condition.getValue(), counter);
                }
                else if(destination.getCondition() != Condition.NO_CONDITION)
                {
                    // Any other condition is expected to be a ListAndCondition; with assertions
                    // off, a different type makes the cast below throw ClassCastException.
                    assert(destination.getCondition() instanceof ListAndCondition) : STRINGS[11];
                    for(RegExPropertyCondition condition: (ListAndCondition)destination.getCondition())
                    {
                        setPropValue(propValues, condition.getPropertyName(), condition.getValue(), counter);
                    }
                }
            }
            
            ++counter;
        }

        for(Map.Entry<String, List<String>> property: propValues.entrySet())
        {
            propertyNames.add(property.getKey());
            
            List<String> values = property.getValue();
            // Pads properties whose last use came before the final destination; "a" set only at
            // index 0 of three becomes ["x","",""].
            while(values.size() < destinationIDs.size())
            {
                values.add("");
            }

            // Names and value lists are added in the same iteration, so their indices match even
            // though HashMap iteration order is unspecified.
            propertyValues.add(propValues.get(property.getKey()));
        }
        
        return isScripted;
    }

    private Integer getDestinationID(ConditionalDestination destination)
    {
        return destination.getDestination().getID();
    }

    /**
     * Pads the property's list with empty strings up to the destination index, then appends the
     * value. With values ["x"] and counter 2, the list becomes ["x","","y"]. The assertion allows
     * each property at most one value per destination.
     */
    private void setPropValue(Map<String, List<String>> propValues, String propertyName, String value, int counter)
    {
        List<String> values = propValues.get(propertyName);
        if(null == values)
        {
            values = new ArrayList<String>();
            propValues.put(propertyName, values);
        }
        
        assert(counter >= values.size()) : STRINGS[10];
        while(values.size() < counter)
        {
            values.add("");
        }
        values.add(value);				
    }
}
