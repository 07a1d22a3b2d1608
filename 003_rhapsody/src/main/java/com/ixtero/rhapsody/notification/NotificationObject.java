package com.ixtero.rhapsody.notification;

/**
 * A component a notification scheme watches; objects of the same kind are equal by the component's id.
 */
public abstract class NotificationObject {

	private final int id;

	protected NotificationObject(final int id) {

		this.id = id;

	}

	public int getId() {

		return id;

	}

	@Override
	public boolean equals(final Object other) {

		return other != null && other.getClass() == getClass() && ((NotificationObject) other).id == id;

	}

	@Override
	public int hashCode() {

		return id;

	}

}
