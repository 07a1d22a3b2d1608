/*
 * Holds one named value of a message plus an indexed flag. Each setter stores the change and then
 * marks the owning message dirty.
 */
package com.ixtero.rhapsody.message.internal.spi;

import com.ixtero.rhapsody.message.Property;

/**
 * A property of a message; changing it makes the message dirty.
 */
final class PropertyImpl implements Property {

	private final MessageImpl message;
	private final String name;
	private String value;
	private boolean indexed;

	PropertyImpl(final MessageImpl message, final String name, final String value, final boolean indexed) {

		this.message = message;
		this.name = name;
		this.value = value;
		this.indexed = indexed;

	}

	@Override
	public String getName() {

		return name;

	}

	@Override
	public String getValue() {

		return value;

	}

	@Override
	public void setValue(final String value) {

		this.value = value;
		message.setDirty();

	}

	@Override
	public boolean isIndexed() {

		return indexed;

	}

	@Override
	public void setIndexed() {

		// The flag can only be turned on, never cleared; the message is marked dirty even when the
		// flag was already set.
		indexed = true;
		message.setDirty();

	}

}
