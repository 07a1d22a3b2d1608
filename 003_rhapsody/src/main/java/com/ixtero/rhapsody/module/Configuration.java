package com.ixtero.rhapsody.module;

import java.util.Collection;

/**
 * The read-only view of a component's configuration that modules get.
 */
public interface Configuration {

	String get(String property);

	int getAsInt(String property, int defaultValue);

	Collection<Object> getAsList(String property);

}
