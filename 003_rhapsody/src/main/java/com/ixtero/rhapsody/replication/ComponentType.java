package com.ixtero.rhapsody.replication;

/**
 * The kinds of replicated component.
 */
public enum ComponentType {
	REPLICATED_IDENTIFIER_GENERATOR, REPLICATED_PERSISTENT_MAP_STORE, REPLICATED_MESSAGE_DATA_STORE, CONFIGURATION_SERVICE
}
