/*
 * Keeps communication point, filter and collector types in three concurrent maps keyed by id. The
 * register methods fill the maps, and the getters read them through one shared lookup that turns a
 * missing entry into ComponentTypeNotFoundException.
 */
package com.ixtero.rhapsody.module.spi;

import com.ixtero.rhapsody.module.CollectorType;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.ComponentTypeNotFoundException;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;
import com.ixtero.rhapsody.module.FilterType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the component types that modules register with it, by id.
 */
public class ComponentTypeRegistryImpl implements ComponentTypeRegistry {

	private final Map<String, CommunicationPointType> communicationPointTypes = new ConcurrentHashMap<>();
	private final Map<String, FilterType> filterTypes = new ConcurrentHashMap<>();
	private final Map<String, CollectorType> collectorTypes = new ConcurrentHashMap<>();

	public void registerCommunicationPointType(final CommunicationPointType type) {

		// Keyed by the type's own id, which must not be null because ConcurrentHashMap rejects
		// null keys; registering a second type with the same id replaces the first.
		communicationPointTypes.put(type.getID(), type);

	}

	public void registerFilterType(final FilterType type) {

		filterTypes.put(type.getID(), type);

	}

	/**
	 * Collector types carry no id of their own, so the caller supplies one.
	 */
	public void registerCollectorType(final String id, final CollectorType type) {

		collectorTypes.put(id, type);

	}

	@Override
	public CommunicationPointType getCommunicationPointType(final String id) throws ComponentTypeNotFoundException {

		return find(communicationPointTypes, id, "communication point");

	}

	@Override
	public FilterType getFilterType(final String id) throws ComponentTypeNotFoundException {

		return find(filterTypes, id, "filter");

	}

	@Override
	public CollectorType getCollectorType(final String id) throws ComponentTypeNotFoundException {

		return find(collectorTypes, id, "collector");

	}

	private static <T> T find(final Map<String, T> types, final String id, final String kind) throws ComponentTypeNotFoundException {

		// The null check comes first because ConcurrentHashMap.get throws NullPointerException on
		// a null key; this way a null id is reported as not found, like any unknown id.
		final T type = id == null ? null : types.get(id);
		if (type == null) {
			throw new ComponentTypeNotFoundException("No " + kind + " type is registered with id " + id);
		}
		return type;

	}

}
