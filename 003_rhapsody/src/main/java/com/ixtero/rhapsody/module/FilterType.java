package com.ixtero.rhapsody.module;

import com.ixtero.rhapsody.module.filter.Filter;
import com.ixtero.rhapsody.module.filter.FilterInfo;

public interface FilterType extends ComponentType {

	String getID();

	/** The registry the type was registered with, where its collector types are found. */
	ComponentTypeRegistry getRegistry();

	Filter createInstance(FilterInfo info) throws ComponentTypeCreationException;

	ClassLoader getClassLoader();

}
