package com.ixtero.rhapsody.module.communicationpoint;

import com.ixtero.rhapsody.module.Configuration;

/**
 * What a communication point is configured with: its configuration, its mode and a number the engine reads from
 * the configuration (-1 when absent).
 */
public class CommunicationPointConfiguration {

	private final Configuration configuration;
	private final ConfiguredMode mode;
	private final int number;

	public CommunicationPointConfiguration(final Configuration configuration, final ConfiguredMode mode, final int number) {

		this.configuration = configuration;
		this.mode = mode;
		this.number = number;

	}

	public Configuration getConfiguration() {

		return configuration;

	}

	public ConfiguredMode getMode() {

		return mode;

	}

	public int getNumber() {

		return number;

	}

}
