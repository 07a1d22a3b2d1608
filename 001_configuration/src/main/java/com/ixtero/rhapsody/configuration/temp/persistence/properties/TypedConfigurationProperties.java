/*
 * Pairs a ConfigurationProperties object with the ConfigurationPropertiesType it represents, such
 * as META or ADMIN. Both are fixed at construction, and the properties reference is kept as given.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

public class TypedConfigurationProperties
{
    private final ConfigurationProperties properties;
    private final ConfigurationPropertiesType type;


    public TypedConfigurationProperties(ConfigurationProperties props,
                                        ConfigurationPropertiesType type)
    {
        this.properties = props;
        this.type = type;
    }


    public ConfigurationProperties getProperties()
    {
        return properties;
    }


    public ConfigurationPropertiesType getType()
    {
        return type;
    }
}
