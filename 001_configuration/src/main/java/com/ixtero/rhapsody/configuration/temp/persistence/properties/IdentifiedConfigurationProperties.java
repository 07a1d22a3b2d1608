/*
 * An immutable pairing of a properties record with the numeric ID of its component; the folder
 * constructor reads both parts from it.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

class IdentifiedConfigurationProperties
{
    private final ConfigurationProperties properties;
    private final int id;
    
    public IdentifiedConfigurationProperties(final ConfigurationProperties properties, final int id) {
        this.properties = properties;
        this.id = id;
    }
    
    public ConfigurationProperties getProperties() {
        return this.properties;
    }
    
    public int getID() {
        return this.id;
    }
}
