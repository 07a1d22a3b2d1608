package com.ixtero.rhapsody.notification;

import com.ixtero.rhapsody.notification.deliveryagent.DeliveryAgentRegistry;

import java.util.Set;

public interface NotificationService {

	NotificationScheme getNotificationScheme(int id) throws NotificationSchemeNotFoundException;

	Set<NotificationScheme> getNotificationSchemes();

	void deleteNotificationScheme(int id) throws NotificationSchemeNotFoundException;

	/** Reads a scheme from the text its {@link NotificationScheme#serialize()} gave and keeps it under the id. */
	NotificationScheme deserializeNotificationScheme(int id, String text) throws SerialisationException;

	DeliveryAgentRegistry getDeliveryAgents();

}
