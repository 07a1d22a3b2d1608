/*
 * Stores notification schemes in a concurrent map keyed by id and owns one delivery agent registry
 * for its lifetime. Schemes enter the map only through deserializeNotificationScheme, which parses
 * the XML properties that NotificationSchemeImpl.serialize writes. Lookups and deletes throw
 * NotificationSchemeNotFoundException for unknown ids.
 */
package com.ixtero.rhapsody.notification.spi;

import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.notification.NotificationSchemeNotFoundException;
import com.ixtero.rhapsody.notification.NotificationService;
import com.ixtero.rhapsody.notification.SerialisationException;
import com.ixtero.rhapsody.notification.deliveryagent.DeliveryAgentRegistry;
import com.ixtero.rhapsody.notification.deliveryagent.spi.DeliveryAgentRegistryImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the notification schemes by id, and the delivery agents.
 */
public class NotificationServiceImpl implements NotificationService {

	private final Map<Integer, NotificationScheme> schemes = new ConcurrentHashMap<>();
	private final DeliveryAgentRegistry deliveryAgents = new DeliveryAgentRegistryImpl();

	@Override
	public NotificationScheme getNotificationScheme(final int id) throws NotificationSchemeNotFoundException {

		// An absent id yields null from the map, which becomes the checked exception instead.
		final NotificationScheme scheme = schemes.get(id);
		if (scheme == null) {
			throw new NotificationSchemeNotFoundException("No notification scheme with id " + id);
		}
		return scheme;

	}

	/** A copy, so that callers may delete schemes while they go through it. */
	@Override
	public Set<NotificationScheme> getNotificationSchemes() {

		return new HashSet<>(schemes.values());

	}

	@Override
	public void deleteNotificationScheme(final int id) throws NotificationSchemeNotFoundException {

		// A single remove both deletes the scheme and reveals whether it existed, with no separate
		// check that another thread could race.
		if (schemes.remove(id) == null) {
			throw new NotificationSchemeNotFoundException("No notification scheme with id " + id);
		}

	}

	@Override
	public NotificationScheme deserializeNotificationScheme(final int id, final String text) throws SerialisationException {

		final Properties properties = new Properties();
		try {
			// Malformed XML surfaces from loadFromXML as InvalidPropertiesFormatException, an
			// IOException, and is reported with its message.
			properties.loadFromXML(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new SerialisationException("Notification scheme " + id + " cannot be read: " + e.getMessage(), e);
		}
		final String guid = properties.getProperty(NotificationSchemeImpl.GUID);
		// The GUID is required, while a missing name simply leaves the display name null.
		if (guid == null) {
			throw new SerialisationException("Notification scheme " + id + " has no GUID");
		}
		final NotificationScheme scheme = new NotificationSchemeImpl(id, guid, properties.getProperty(NotificationSchemeImpl.NAME));
		// Any scheme already stored under this id is replaced, and the objects it watched are
		// dropped, because the new scheme starts with an empty set.
		schemes.put(id, scheme);
		return scheme;

	}

	@Override
	public DeliveryAgentRegistry getDeliveryAgents() {

		return deliveryAgents;

	}

}
