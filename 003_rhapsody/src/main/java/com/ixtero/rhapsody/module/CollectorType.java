package com.ixtero.rhapsody.module;

import com.ixtero.rhapsody.module.filter.Filter;
import com.ixtero.rhapsody.module.filter.FilterInfo;

/**
 * A type of collector that a filter names in its configuration.
 */
public interface CollectorType {

	Filter createInstance(FilterInfo info) throws ComponentTypeCreationException;

}
