/*
 * Extends the public message view with its identifier context and the internal bookkeeping a
 * message service needs: source, connection, parsed identifier and current format, errors added
 * since some point, a dirty flag, and persisting, duplicating and closing the message.
 */
package com.ixtero.rhapsody.message.internal;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.MessageException;

import java.util.List;

public interface MessageInternal extends Message, MessageIdentifierContext {

	public int getSourceId();

	public void setSourceId(int sourceId);

	public int getConnectionId();

	public void setConnectionId(int connectionId);

	public long getParsedMessageIdentifier();

	public void setParsedMessageIdentifier(long parsedMessageIdentifier);

	public String getCurrentMessageFormat();

	public void setCurrentMessageFormat(String messageFormat);

	public boolean hasNewError();

	public List<String> getNewErrors();

	public boolean isDirty();

	public void persist() throws MessageException;

	public MessageInternal duplicate();

	public void close() throws MessageException;

}
