package com.ixtero.rhapsody.module.filter;

import org.apache.log4j.Logger;

/**
 * The route a filter runs in.
 */
public interface RouteInfo {

	int getId();

	String getName();

	Logger getLogger();

}
