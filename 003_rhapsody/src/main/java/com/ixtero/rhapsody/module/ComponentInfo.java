package com.ixtero.rhapsody.module;

import org.apache.log4j.Logger;

/**
 * What a module's component instance knows of the component it serves.
 */
public interface ComponentInfo {

	int getId();

	String getName();

	Logger getLogger();

	Logger getLogger(String category);

}
