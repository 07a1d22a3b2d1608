package com.ixtero.rhapsody.configuration.temp.persistence.properties;

/**
 * The kinds of properties file a component keeps, each with its own file extension.
 */
public enum ConfigurationPropertiesType {
    META(".meta"),
    CONFIG(".config"),
    ADMIN(".admin");

    private final String extension;

    private ConfigurationPropertiesType(final String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
