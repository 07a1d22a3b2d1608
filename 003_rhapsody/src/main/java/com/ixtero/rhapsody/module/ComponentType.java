package com.ixtero.rhapsody.module;

import java.util.List;

/**
 * A type of component that a module provides.
 */
public interface ComponentType {

	/** The property specifications of the type's configuration ("-" separates groups). */
	List<String> getPropertyList();

	String getDisplayName();

}
