package com.ixtero.rhapsody.notification.deliveryagent.spi;

import com.ixtero.rhapsody.notification.deliveryagent.DeliveryAgentRegistry;

/**
 * Keeps the delivery agents' globals as the text they were read from; none are set at first.
 */
public class DeliveryAgentRegistryImpl implements DeliveryAgentRegistry {

	private volatile String globals = "";

	@Override
	public String serialiseDeliveryAgentGlobals() {

		return globals;

	}

	@Override
	public void deserialiseDeliveryAgentGlobals(final String text) {

		globals = text;

	}

}
