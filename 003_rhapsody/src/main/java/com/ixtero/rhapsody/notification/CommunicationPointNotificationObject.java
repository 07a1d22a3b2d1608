/*
 * Equal only to other objects of this exact class with the same id.
 */
package com.ixtero.rhapsody.notification;

public class CommunicationPointNotificationObject extends NotificationObject {

	public CommunicationPointNotificationObject(final int communicationPointId) {

		super(communicationPointId);

	}

}
