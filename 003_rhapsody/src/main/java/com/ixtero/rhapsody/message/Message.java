/*
 * Declares the operations a message offers: reading and removing named properties, reading the
 * current body or starting a new one, the body's character encoding, a list of error strings, and
 * creating another message through spawn.
 */
package com.ixtero.rhapsody.message;

import java.util.Iterator;
import java.util.List;

public interface Message {

	// Methods for manipulating properties
	public int getPropertyCount();

	public Iterator<String> getPropertyNames();

	public Iterator<Property> getProperties();

	public boolean hasProperty(String propertyName);

	public Property getProperty(String propertyName);

	public void removeProperty(String propertyName);

	// Methods for manipulating bodies
	public ReadableBody getBody();

	public WritableBody newBody() throws MessageException;

	public String getBodyEncoding();

	public void setBodyEncoding(String encoding);

	public void addError(String error);

	public boolean hasErrors();

	public List<String> getErrors();

	public Message spawn() throws MessageException;

}
