package com.ixtero.rhapsody.module.communicationpoint;

/**
 * The direction a communication point is configured for.
 */
public enum ConfiguredMode {

	BIDIRECTIONAL

}
