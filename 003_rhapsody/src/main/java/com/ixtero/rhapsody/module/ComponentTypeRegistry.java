package com.ixtero.rhapsody.module;

/**
 * The component types that modules have registered, by id.
 */
public interface ComponentTypeRegistry {

	CommunicationPointType getCommunicationPointType(String id) throws ComponentTypeNotFoundException;

	FilterType getFilterType(String id) throws ComponentTypeNotFoundException;

	CollectorType getCollectorType(String id) throws ComponentTypeNotFoundException;

}
