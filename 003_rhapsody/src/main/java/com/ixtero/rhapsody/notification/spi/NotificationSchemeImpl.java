/*
 * Holds a scheme's fixed id, GUID and display name, plus a set of watched objects guarded by the
 * instance lock. serialize writes only the GUID and the name, under the two keys that
 * NotificationServiceImpl reads back, so the text carries neither the id nor the objects.
 */
package com.ixtero.rhapsody.notification.spi;

import com.ixtero.rhapsody.notification.NotificationObject;
import com.ixtero.rhapsody.notification.NotificationScheme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A notification scheme: its id, GUID and name, written as XML properties, and the objects it watches.
 */
public class NotificationSchemeImpl implements NotificationScheme {

	/**
	 * These keys are shared with NotificationServiceImpl.deserializeNotificationScheme, so
	 * renaming them stops previously written text from being read.
	 */
	static final String GUID = "guid";
	static final String NAME = "name";

	private final int id;
	private final String guid;
	private final String displayName;
	private final Set<NotificationObject> objects = new HashSet<>();

	public NotificationSchemeImpl(final int id, final String guid, final String displayName) {

		this.id = id;
		this.guid = guid;
		this.displayName = displayName;

	}

	@Override
	public int getId() {

		return id;

	}

	@Override
	public String getGuid() {

		return guid;

	}

	@Override
	public String getDisplayName() {

		return displayName;

	}

	@Override
	public synchronized void addObject(final NotificationObject object) {

		// HashSet.add keeps an existing equal element, so the old element is removed first. For
		// example, a new RouteNotificationObject for route 5 with different connected points then
		// replaces the old one for route 5.
		objects.remove(object);
		objects.add(object);

	}

	@Override
	public synchronized void removeObject(final NotificationObject object) {

		objects.remove(object);

	}

	@Override
	public String serialize() {

		final Properties properties = new Properties();
		properties.setProperty(GUID, guid);
		// Properties rejects null values, so a missing name is left out and comes back as null
		// when read. The GUID, by contrast, must not be null.
		if (displayName != null) {
			properties.setProperty(NAME, displayName);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			properties.storeToXML(out, null, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Writing to a ByteArrayOutputStream does not do I/O, so this case is only rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
		return out.toString(StandardCharsets.UTF_8);

	}

}
