package com.ixtero.rhapsody.configuration;

/**
 * How a route reconfigures after a commit.
 */
public enum ConfigureMode {
	NONE
}
