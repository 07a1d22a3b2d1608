/*
 * Round-trips a notification scheme through its text and the service, and delivery agent globals
 * through theirs. Text that is not a scheme must be refused.
 */
package com.ixtero.rhapsody.notification.spi;

import static org.junit.Assert.assertEquals;

import com.ixtero.rhapsody.notification.NotificationScheme;
import com.ixtero.rhapsody.notification.SerialisationException;

import org.junit.Test;

public class NotificationServiceImplTest {

	@Test
	public void schemeAndDeliveryAgentGlobalsComeBackFromTheirText() throws Exception {

		final String text = new NotificationSchemeImpl(3, "0a1b", "On errors").serialize();
		final NotificationServiceImpl service = new NotificationServiceImpl();
		// Deserialising under id 7 also registers the scheme, so the service then returns it for
		// 7.
		final NotificationScheme scheme = service.deserializeNotificationScheme(7, text);
		assertEquals("0a1b", scheme.getGuid());
		assertEquals("On errors", scheme.getDisplayName());
		assertEquals(scheme, service.getNotificationScheme(7));
		// Serialising the restored scheme must give back exactly the original text.
		assertEquals(text, scheme.serialize());

		service.getDeliveryAgents().deserialiseDeliveryAgentGlobals("smtp=mail");
		assertEquals("smtp=mail", service.getDeliveryAgents().serialiseDeliveryAgentGlobals());

	}

	@Test(expected = SerialisationException.class)
	public void refusesTextThatIsNoScheme() throws Exception {

		new NotificationServiceImpl().deserializeNotificationScheme(7, "no scheme");

	}

}
