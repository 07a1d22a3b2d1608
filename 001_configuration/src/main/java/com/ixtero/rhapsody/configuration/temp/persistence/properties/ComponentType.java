package com.ixtero.rhapsody.configuration.temp.persistence.properties;

/**
 * The kind of component a set of properties describes, as named in its meta properties.
 */
public enum ComponentType {
    FOLDER_TYPE("folder"),
    FILTER_TYPE("filter"),
    ROUTE_TYPE("route"),
    COMMUNICATION_POINT_TYPE("communicationpoint");

    private final String name;

    private ComponentType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException if no component type has that name
     */
    public static ComponentType parse(final String name) {
        for (final ComponentType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown component type: " + name);
    }
}
