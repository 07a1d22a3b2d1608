package com.ixtero.rhapsody.notification;

import java.util.Set;

/**
 * A route and the communication points connected to it; equal by the route's id alone.
 */
public class RouteNotificationObject extends NotificationObject {

	private final Set<Integer> connectedCommunicationPointIds;

	public RouteNotificationObject(final int routeId, final Set<Integer> connectedCommunicationPointIds) {

		super(routeId);
		this.connectedCommunicationPointIds = connectedCommunicationPointIds;

	}

	public Set<Integer> getConnectedCommunicationPointIds() {

		return connectedCommunicationPointIds;

	}

}
