/*
 * A filter instance is set up by configure, which may be interrupted, and removed by delete.
 */
package com.ixtero.rhapsody.module.filter;

import com.ixtero.rhapsody.module.Configuration;

/**
 * A module's filter instance.
 */
public interface Filter {

	void configure(Configuration configuration) throws FilterException, InterruptedException;

	void delete() throws FilterException;

}
