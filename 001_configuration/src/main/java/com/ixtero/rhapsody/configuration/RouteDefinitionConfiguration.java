/*
 * Pairs a DefinitionReference with the property extraction settings of a route. Equality and
 * hashing depend only on the definition, so two instances with different extracted properties
 * still compare equal.
 */
package com.ixtero.rhapsody.configuration;

import com.ixtero.rhapsody.configuration.definition.DefinitionReference;

import java.util.Collections;
import java.util.List;

/**
 * A route definition together with its extracted properties.
 */
public final class RouteDefinitionConfiguration {

    private final DefinitionReference defn;
    private final List<RouteExtractedPropertyConfiguration> extractedProperties;

    public RouteDefinitionConfiguration(DefinitionReference defn) {
        this.defn = defn;
        // An empty list keeps getExtractedProperties from ever returning null for this
        // constructor.
        this.extractedProperties = Collections.emptyList();
    }

    public RouteDefinitionConfiguration(DefinitionReference defn, List<RouteExtractedPropertyConfiguration> extractedProperties) {
        this.defn = defn;
        // unmodifiableList is a read-only view, so later changes to the caller's list show
        // through, and a null list throws NullPointerException.
        this.extractedProperties = Collections.unmodifiableList(extractedProperties);
    }

    public DefinitionReference getDefinition() {
        return defn;
    }

    public List<RouteExtractedPropertyConfiguration> getExtractedProperties() {
        return extractedProperties;
    }
    
    @Override
    public boolean equals(final Object o){
    	// A bare DefinitionReference equal to defn also counts as equal.
    	if(o instanceof DefinitionReference){
    		return this.defn.equals(o);
    	}else if(o instanceof RouteDefinitionConfiguration){
    		RouteDefinitionConfiguration config = (RouteDefinitionConfiguration) o;
    		return defn.equals(config.getDefinition());
    	}
    	return false;
    }
    
    @Override
    public int hashCode(){
    	// Uses only defn's hash, matching equals.
    	return defn.hashCode();
    }

}
