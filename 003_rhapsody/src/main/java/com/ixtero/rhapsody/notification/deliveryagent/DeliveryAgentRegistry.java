package com.ixtero.rhapsody.notification.deliveryagent;

import com.ixtero.rhapsody.notification.SerialisationException;

/**
 * The delivery agents of notifications, with their global settings.
 */
public interface DeliveryAgentRegistry {

	String serialiseDeliveryAgentGlobals();

	void deserialiseDeliveryAgentGlobals(String text) throws SerialisationException;

}
