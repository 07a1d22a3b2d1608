package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.ConfigurationParser;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.IncompleteDestination;
import com.ixtero.rhapsody.configuration.filter.AdminFilterConfiguration;
import com.ixtero.rhapsody.configuration.filter.AdminFilterConfigurationImpl;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestinationBuilder;
import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompiler;

import gnu.regexp.REException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides the logic of initialising filters from their persisted
 * Properties form. A single instance can be constructed and used
 * for any number of filters by calling {@link #initialise}.
 *
 *
 */
public class FilterInitialiser {
	
	/**
	 * The repository filters and destinations are stored in
	 */
	private final Repository repository;
	
	/**
	 * The ID that identifies a filter uniquely within the repository
	 */
	private int filterID;
	
	/**
	 * The filter to be initialised
	 */
	private final ManagedFilter filter;
	
	/**
	 * The compiler used to build the JavaScript conditions of the
	 * conditional destinations
	 */
    private final JavaScriptCompiler javaScriptCompiler;
	
    private static final Logger LOG =
		Logger.getLogger(FilterInitialiser.class.getName());

	
	/**
	 * Constructs a FilterInitialiser that will be able to initialise
	 * filters from their persisted form repeatedly.
	 * 
	 * @param filterID the unique ID for the filter
	 * @param filter the filter to be initialised
	 * @param repository the repository filters and destinations are resolved
	 * from 
	 * @param javaScriptCompiler the compiler used to build the JavaScript
	 * conditions
	 */
	public FilterInitialiser(int filterID, ManagedFilter filter,
			Repository repository, JavaScriptCompiler javaScriptCompiler) {
		this.filterID = filterID;
		this.javaScriptCompiler = javaScriptCompiler;
		this.filter = filter;
		this.repository = repository;
	}
	
	
    /**
     * Initialises the filter by extracting the attributes from the configuration
     * properties.
     * 
     * @param destinationProperties the destination properties
     * @param filterProperties the filter configuration properties attributes
     * @param filterAPI the filter API properties
     */
    public void initialise(final ConfigurationProperties destinationProperties, 
    		ConfigurationProperties filterProperties, 
    		ConfigurationProperties filterAPI) {
    	// Filter display name
    	String displayName = destinationProperties.getProperty(strings[7]);
    	
    	if (displayName == null) {
    		displayName = filter.getAdminConfiguration().getDisplayName();
    	} else if (displayName.length() == 0) {
    		displayName = filter.getAdminConfiguration().getDisplayName();
    	}
    	
    	// Default destination
		Destination defaultDestination = null;
        String defaultValueAsString = 
        	destinationProperties.getProperty(strings[8]);
        if (defaultValueAsString != null) {
        	defaultDestination = getDestination(
				Integer.parseInt(defaultValueAsString)
			);
        }
        
        // Error destination
        Destination errorDestination = null;
        String exceptionValueAsString = 
        	destinationProperties.getProperty(strings[6]);
        if (exceptionValueAsString != null) {
        	errorDestination = getDestination(
				Integer.parseInt(exceptionValueAsString)
			);
        }
        
        // Rebuild conditional destinations list
        List<ConditionalDestination> conditionalDestinations = 
        	getConditionalDestinations(displayName, destinationProperties);
        
        ConfigurationImpl configuration = new ConfigurationImpl(
        	filterProperties.getAsProperties()
        );
        final Map filterAPIMap = new ConfigurationImpl(
			filterAPI.getAsProperties()
		).getProperties();
        
        AdminFilterConfiguration adminConfiguration =
        	filter.getAdminConfiguration();
        
        AdminFilterConfigurationImpl rebuiltConfiguration = new AdminFilterConfigurationImpl(
        	repository, filterID, adminConfiguration.getType(), 
			adminConfiguration.getRoute(), displayName, configuration,
			filterAPIMap, errorDestination, defaultDestination, 
			conditionalDestinations
        );
        
        filter.rebuild(rebuiltConfiguration);        
    }
    
    
    /**
     * Returns the Destination with the ID specified from the repository.
     * If the Destination with the ID specified is not found, then an 
     * IncompleteDestination instance is returned.
     * 
     * @param destinationID the ID of the Destination
     * @return the destination with the ID specified, or null if the ID is
     * {@link #ID_NONE}. If a destination with the ID specified could not be
     * found, an IncompleteDestination instance is returned. 
     */
    private Destination getDestination(int destinationID) {
    	if(destinationID != ID_NONE) {
    		try {
    			return repository.getDestination(destinationID);
    		} catch (ComponentNotFoundException e) {
    			LOG.trace(
    				strings[4] + destinationID + strings[5]
    			);
	    		return new IncompleteDestination(
	    			repository, ID_NONE, destinationID
	    		);
    		}
    	} else {
    		return null;
    	}
    }

    
    /**
     * Returns the list of ConditionalDestinations for this filter. This
     * method simply retrieves the necessary collections and structures, 
     * and delegates the work to 
     * {@link #getConditionalDestinations(String, List, List, List, List)}.
     * 
     * @param displayName the name of the component
     * @param props the properties to extract the conditional destinations
     * from
     * @return the list of ConditionalDestinations
     * for this filter.
     */
    private List<ConditionalDestination> getConditionalDestinations(
		final String displayName, final ConfigurationProperties props
	) {
    	List<String> destinationIDs = getAsList(props, strings[3]);
    	List<String> regexConditionKeys = getAsList(
			props, strings[2]
		);
    	List<List<String>> regexConditionValues = getAsListOfLists(
			props, strings[0]
		);
    	List<String> javaScriptConditions = getAsList(
			props, strings[1]
		);

    	return getConditionalDestinations(
			displayName, destinationIDs, regexConditionKeys, 
			regexConditionValues, javaScriptConditions
		);
    }

	
    /**
     * Returns a list of strings keyed by the specified key.
     * 
     * @param props the properties to extract the strings from
     * @param key the key which identifies the list to extract
     * @return a list of strings with the specified key
     */
    private List<String> getAsList(
		final ConfigurationProperties props, final String key
	) {
		return ConfigurationParser.parseListOfStrings(
			props.getProperty(key)
		);
    }
    
    
    /**
     * Returns a list of list of strings keyed by the specified key.
     * 
     * @param props the properties to extract the list of list of strings from
     * @param key the key which identifies the list of list of strings to 
     * extract
     * @return a list of list of strings with the specified key
     */
    private List<List<String>> getAsListOfLists(
		final ConfigurationProperties props, final String key
	) {	
	    return ConfigurationParser.parseListOfListOfStrings(
			props.getProperty(key)
		);
    }
    
    
    /**
     * Returns the list of ConditionalDestinations using the data provided.
     * 
     * @param displayName the name of the component
     * @param destinationIDs the list of Strings that uniquely identify
     * the destinations to build the ConditionalDestinations for
     * @param regexConditionKeys specifies the chokeVariables 
     * to evaluate a regular expression on. A blank chokeVariable is skipped.
     * @param regexConditionValues for each of the chokeVariables 
     * specified in regexConditionKeys, the regular expression   
     * patterns, one per destination position. A blank pattern adds
     * no condition.
     * @param javaScriptConditions a list of JavaScript conditions
     * keyed by the destination position to build the condition on
     * @return the list of ConditionalDestinations
     * for this filter.
     */
    private List<ConditionalDestination> getConditionalDestinations(
		final String displayName, final List<String> destinationIDs,
		final List<String> regexConditionKeys, 
		final List<List<String>> regexConditionValues, 
		final List<String> javaScriptConditions
	) {    	    	
    	
    	List<ConditionalDestinationBuilder> conditionalDestinationBuilders = 
    		new ArrayList<ConditionalDestinationBuilder>();
    	
    	// Create a ConditionalDestinationBuilder for each destination ID
    	for (String destinationID : destinationIDs) {
    		Destination destination = 
    			getDestination(Integer.parseInt(destinationID));
    		
    		conditionalDestinationBuilders.add(
    			new ConditionalDestinationBuilder(
        			javaScriptCompiler, filter.getAdminConfiguration().getRoute(),
    				destination
    			)
    		);
    	}
    	
    	if (javaScriptConditions != null) {
    		// Assign JavaScript conditions
    		Iterator<ConditionalDestinationBuilder> builderIterator = 
    			conditionalDestinationBuilders.iterator();
    		Iterator<String> jsIterator = javaScriptConditions.iterator();
    		    		
    		while (builderIterator.hasNext() && jsIterator.hasNext()) {  
    			ConditionalDestinationBuilder builder = builderIterator.next();
    			String conditionScript = jsIterator.next();
    			 			    			
    			if (conditionScript == null) {
    				continue;
    			} else if (conditionScript.length() == 0) {
    				continue;
    			}
    			
    			builder.addJavaScriptCondition(conditionScript);
    		}

    	}
    	
    	// Only try and compose regular expression expressions if we have
    	// interceptor definitions
    	if (
    		regexConditionKeys != null &&
    		regexConditionValues != null
    	) {
   			Iterator<String> interceptorKeysIterator = 
   				regexConditionKeys.iterator();
   			Iterator<List<String>> interceptorValuesIterator = 
   				regexConditionValues.iterator();
   			
    		while (
    			interceptorKeysIterator.hasNext() && 
    			interceptorValuesIterator.hasNext()
    		) {
    			String escapedChokeVariable = 
    				interceptorKeysIterator.next();
    			List<String> expressions =
    				interceptorValuesIterator.next();
    			
    			// Do not try and add Regular Expressions for no 
			    // choke variables to the condition builders
    			if (escapedChokeVariable.length() == 0) {
    				continue;
    			}
    			
    			int index = 0;
    			
    			Iterator<String> expressionsIterator = expressions.iterator();
    			
    			// Update builders with the regular expressions definitions
        		while (index < conditionalDestinationBuilders.size() && 
        			expressionsIterator.hasNext()  
    			) {
        			String expression = expressionsIterator.next();
        			
        			if (expression.length() == 0) {
        				// Regular expression is blank - this is seen as
        				// a NOP
        				index ++;
        				continue;
        			} 
        			
            		try {
            			ConditionalDestinationBuilder builder =
            				conditionalDestinationBuilders.get(index);
            			builder.addRegexCondition(
                			escapedChokeVariable, expression
            			);
            		} catch (REException ree) {
            			// Ignore this particular regular expression      
            			LOG.error(
            				strings[10] +
            	    		expression + 
            	    		strings[9] + displayName +
            	    		strings[11]
        	    		);
            		}
        			
        			index ++;
            	}
    		}
    	}    	
    	
    	List<ConditionalDestination> conditionalDestinations = 
    		new ArrayList<ConditionalDestination>();
    	
    	for (
    		ConditionalDestinationBuilder builder : 
    		conditionalDestinationBuilders
    	) {    		    		
    		conditionalDestinations.add(
    			builder.toConditionalDestination()
    		);    		
    	}
    	
    	return conditionalDestinations;
    }
	
    /**
     * Property keys and log message parts, stored masked
     */
    private static final String[] strings = {
    	decode(""), decode(""), decode(""), decode(""),
    	decode(""), decode(""), decode(""), decode(""),
    	decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Reverses the XOR masking of a stored string.
     * 
     * @param masked the masked string
     * @return the interned plain string
     */
    private static String decode(String masked) {
    	char[] chars = masked.toCharArray();
    	for (int i = 0; i < chars.length; i++) {
    		int mask;
    		switch (i % 5) {
    			case 0:
    				mask = 38;
    				break;
    			case 1:
    				mask = 31;
    				break;
    			case 2:
    				mask = 55;
    				break;
    			case 3:
    				mask = 113;
    				break;
    			default:
    				mask = 4;
    				break;
    		}
    		chars[i] = (char) (chars[i] ^ mask);
    	}
    	return new String(chars).intern();
    }
    
    /**
     * Value to indicate an empty ID
     */
    private static final int ID_NONE = -1;

}
