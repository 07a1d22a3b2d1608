package com.ixtero.rhapsody.notification;

/**
 * A notification scheme and the components it watches.
 */
public interface NotificationScheme {

	int getId();

	String getGuid();

	String getDisplayName();

	/** Adds the object, replacing one equal to it. */
	void addObject(NotificationObject object);

	void removeObject(NotificationObject object);

	String serialize();

}
