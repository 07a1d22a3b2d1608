package com.ixtero.rhapsody.configuration.persistence.change;

/**
 * The kind of object a {@link ChangeRecord} changes; each kind is kept in its own workspace store.
 */
public enum ChangedObjectType {
    COMPONENT,
    DEFINITION_FILE,
    FILE,
    SECURITY_OBJECT,
    VARIABLES,
    DELIVERY_AGENT,
    MESSAGE_TRACKING_FILE,
    NOTIFICATION_SCHEME
}
