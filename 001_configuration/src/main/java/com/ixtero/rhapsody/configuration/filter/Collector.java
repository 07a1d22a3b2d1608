/*
 * Marker type with no members, returned by ManagedFilter.getCollector.
 */
package com.ixtero.rhapsody.configuration.filter;

public interface Collector
{
}
