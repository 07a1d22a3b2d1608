package com.ixtero.rhapsody.configuration;

/**
 * Whether a route or communication point starts with the engine.
 */
public enum StartupState {
	DONT_START,
	START
}
