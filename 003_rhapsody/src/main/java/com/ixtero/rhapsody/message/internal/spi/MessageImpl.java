/*
 * Keeps a message's metadata in memory and marks it dirty on changes, until persist writes it out
 * as strings in a fixed order that the reading constructor consumes in the same order. The body
 * has at most one writer at a time, and completeBody closes it before the body is read, replaced,
 * duplicated or persisted. Readers handed out by getBody are tracked so that close can close them.
 * spawn and duplicate build unpersisted children whose parent is this message's identifier and
 * whose root is this message's root.
 */
package com.ixtero.rhapsody.message.internal.spi;

import com.ixtero.rhapsody.message.MessageException;
import com.ixtero.rhapsody.message.Property;
import com.ixtero.rhapsody.message.ReadableBody;
import com.ixtero.rhapsody.message.WritableBody;
import com.ixtero.rhapsody.message.internal.MessageIdentifier;
import com.ixtero.rhapsody.message.internal.MessageInternal;
import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.MessageDataPersistenceListener;
import com.ixtero.rhapsody.messagedata.MessageDataStore;
import com.ixtero.rhapsody.messagedata.MessageDataStoreException;
import com.ixtero.rhapsody.messagedata.WritableMessageData;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A message over the message data store: its body is body data of the store, and persist writes its metadata (as
 * strings, through the StringSerialiser) into new meta data, whose identifier becomes the message's identifier.
 * A message is its own root until it has a parent; getProperty makes a property that is not there yet.
 */
final class MessageImpl implements MessageInternal {

	private static final Logger LOG = Logger.getLogger(MessageImpl.class);

	private final MessageDataStore<?> store;
	private final MessageDataPersistenceListener listener;
	/**
	 * Insertion-ordered, so persist writes properties in the order they were added and reading
	 * restores that order.
	 */
	private final Map<String, PropertyImpl> properties = new LinkedHashMap<String, PropertyImpl>();
	private final List<String> errors = new ArrayList<String>();
	/**
	 * Holds the same errors as errors, but is emptied by each getNewErrors call; both lists are
	 * persisted.
	 */
	private final List<String> newErrors = new ArrayList<String>();
	/**
	 * Readers from getBody that are not yet closed.
	 */
	private final List<ReadableBodyImpl> openBodies = new ArrayList<ReadableBodyImpl>();
	private String bodyEncoding;
	private String currentMessageFormat;
	private int sourceId;
	private int connectionId;
	private long parsedMessageIdentifier;
	/**
	 * Set by the setters, property changes and setDirty; only a successful persist clears it.
	 */
	private boolean dirty;
	/**
	 * Null until the first successful persist; each persist replaces it with the identifier of new
	 * meta data.
	 */
	private MessageIdentifier messageIdentifier;
	private MessageIdentifier parentMessageIdentifier;
	/**
	 * Null means the message counts as its own root, as getRootMessageIdentifier shows.
	 */
	private MessageIdentifier rootMessageIdentifier;
	private MessageDataIdentifier bodyIdentifier;
	/**
	 * The body being written, or null; its identifier is already in bodyIdentifier.
	 */
	private WritableBodyImpl writableBody;

	MessageImpl(final MessageDataStore<?> store, final MessageDataPersistenceListener listener) {

		this.store = store;
		this.listener = listener;

	}

	/** Reads a persisted message from its metadata. */
	MessageImpl(final MessageDataStore<?> store, final MessageDataPersistenceListener listener,
			final MessageIdentifier messageIdentifier, final ReadableByteChannel channel) throws IOException {

		this(store, listener);
		this.messageIdentifier = messageIdentifier;

		// Fields are read in exactly the order persist writes them, so a change on one side must
		// be matched on the other.
		final StringSerialiser serialiser = new StringSerialiser();
		final MessageIdentifier body = toMessageIdentifier(serialiser.deserialise(channel));
		// The body string is parsed like a message identifier and reduced to its message data
		// identifier; a null string leaves the message without a body.
		bodyIdentifier = body == null ? null : body.getMessageDataIdentifier();
		rootMessageIdentifier = toMessageIdentifier(serialiser.deserialise(channel));
		parentMessageIdentifier = toMessageIdentifier(serialiser.deserialise(channel));
		sourceId = Integer.parseInt(serialiser.deserialise(channel));
		connectionId = Integer.parseInt(serialiser.deserialise(channel));
		parsedMessageIdentifier = Long.parseLong(serialiser.deserialise(channel));
		currentMessageFormat = serialiser.deserialise(channel);
		bodyEncoding = serialiser.deserialise(channel);
		// The count is a decimal string followed by name, value and indexed flag for each
		// property; a count of 0 reads none.
		for (int i = Integer.parseInt(serialiser.deserialise(channel)); i > 0; i--) {
			final String name = serialiser.deserialise(channel);
			properties.put(name, new PropertyImpl(this, name, serialiser.deserialise(channel),
					Boolean.parseBoolean(serialiser.deserialise(channel))));
		}
		readList(serialiser, channel, errors);
		readList(serialiser, channel, newErrors);

	}

	/**
	 * Reads a count and then that many strings, as writeList writes them: "2", "a", "b" adds a and
	 * b.
	 */
	private static void readList(final StringSerialiser serialiser, final ReadableByteChannel channel,
			final List<String> list) throws IOException {

		for (int i = Integer.parseInt(serialiser.deserialise(channel)); i > 0; i--) {
			list.add(serialiser.deserialise(channel));
		}

	}

	private static void writeList(final StringSerialiser serialiser, final WritableByteChannel channel,
			final List<String> list) throws IOException {

		serialiser.serialise(Integer.toString(list.size()), channel);
		for (final String value : list) {
			serialiser.serialise(value, channel);
		}

	}

	/** Reads "source.messageId.sequenceId", as toFormattedString writes it, or "source.messageId". */
	private static MessageIdentifier toMessageIdentifier(final String value) {

		if (value == null) {
			return null;
		}

		// "3.42.7" gives (3, 42, 7) and "3.42" gives (3, 42, 0); a single part throws
		// ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException.
		final String[] parts = value.split("\\.");

		return new MessageIdentifier(Integer.parseInt(parts[0]), Long.parseLong(parts[1]),
				parts.length > 2 ? Integer.parseInt(parts[2]) : 0);

	}

	void setDirty() {

		dirty = true;

	}

	@Override
	public int getPropertyCount() {

		return properties.size();

	}

	@Override
	public Iterator<String> getPropertyNames() {

		// Copies the names, so the iterator ignores later changes and its remove cannot alter the
		// properties.
		return new ArrayList<String>(properties.keySet()).iterator();

	}

	@Override
	public Iterator<Property> getProperties() {

		return new ArrayList<Property>(properties.values()).iterator();

	}

	@Override
	public boolean hasProperty(final String propertyName) {

		return properties.containsKey(propertyName);

	}

	@Override
	public Property getProperty(final String propertyName) {

		PropertyImpl property = properties.get(propertyName);

		// An absent name is added with a null value, not indexed, and marks the message dirty, so
		// asking for a property changes what persist writes.
		if (property == null) {

			property = new PropertyImpl(this, propertyName, null, false);
			properties.put(propertyName, property);
			dirty = true;

		}

		return property;

	}

	@Override
	public void removeProperty(final String propertyName) {

		// Only a name that was present marks the message dirty.
		if (properties.remove(propertyName) != null) {

			dirty = true;

		}

	}

	/** A new reader of the current body on every call, or null when the message has no body. */
	@Override
	public ReadableBody getBody() {

		if (bodyIdentifier == null) {

			return null;

		}

		try {

			// Any body being written is completed first, so the new reader sees all of its data.
			completeBody();
			final ReadableBodyImpl body = new ReadableBodyImpl(this, store.getBodyData(bodyIdentifier));
			// Tracked so that close can close readers the caller leaves open.
			openBodies.add(body);

			return body;

		} catch (MessageException | MessageDataStoreException e) {

			// getBody declares no checked exception, so store failures surface as
			// IllegalStateException.
			throw new IllegalStateException("Could not read the body " + bodyIdentifier, e);

		}

	}

	@Override
	public WritableBody newBody() throws MessageException {

		// The body being written is completed before the message switches to the new body.
		completeBody();

		try {

			writableBody = new WritableBodyImpl(store.createBodyData());

		} catch (MessageDataStoreException e) {

			throw new MessageException("Could not create a body", e);

		}

		// The message refers to the new body at once, before any of it is written.
		bodyIdentifier = writableBody.getIdentifier();
		dirty = true;

		return writableBody;

	}

	/** Closes the body being written, which completes it. */
	private void completeBody() throws MessageException {

		if (writableBody != null) {

			final WritableBodyImpl body = writableBody;
			// Cleared before close, so a failing close is not retried by the next completeBody.
			writableBody = null;
			body.close();

		}

	}

	void closeBody(final ReadableBodyImpl body) {

		// Removed before closing, so the body stops being tracked even when closing fails; that
		// failure is only logged.
		openBodies.remove(body);

		try {

			body.close();

		} catch (MessageException e) {

			LOG.warn("Could not close a body of " + messageIdentifier, e);

		}

	}

	@Override
	public String getBodyEncoding() {

		return bodyEncoding;

	}

	@Override
	public void setBodyEncoding(final String encoding) {

		bodyEncoding = encoding;
		dirty = true;

	}

	@Override
	public void addError(final String error) {

		// Added to both lists: errors keeps every error, while newErrors keeps it only until
		// getNewErrors.
		errors.add(error);
		newErrors.add(error);
		dirty = true;

	}

	@Override
	public boolean hasErrors() {

		return !errors.isEmpty();

	}

	@Override
	public List<String> getErrors() {

		return new ArrayList<String>(errors);

	}

	@Override
	public boolean hasNewError() {

		return !newErrors.isEmpty();

	}

	/** The errors added since this was last called. */
	@Override
	public List<String> getNewErrors() {

		final List<String> read = new ArrayList<String>(newErrors);
		newErrors.clear();

		return read;

	}

	/** A child with this message's properties, source, connection and format, but no body and no errors. */
	@Override
	public MessageImpl spawn() {

		final MessageImpl child = new MessageImpl(store, listener);
		// The parent is null when this message was never persisted.
		child.parentMessageIdentifier = messageIdentifier;
		// A child of an unpersisted rootless message gets a null root and becomes its own root
		// when it is persisted.
		child.rootMessageIdentifier = getRootMessageIdentifier();
		child.sourceId = sourceId;
		child.connectionId = connectionId;
		child.currentMessageFormat = currentMessageFormat;
		// Set dirty because the child has never been persisted.
		child.dirty = true;

		for (final PropertyImpl property : properties.values()) {

			// Each property is a new PropertyImpl belonging to the child, so the two messages
			// share no property objects.
			child.properties.put(property.getName(), new PropertyImpl(child, property.getName(), property.getValue(),
					property.isIndexed()));

		}

		return child;

	}

	/** A child like spawn's that also shares this message's body, encoding, errors and parsed identifier. */
	@Override
	public MessageInternal duplicate() {

		try {

			// Completing first makes both messages share a finished body rather than one this
			// message is still writing.
			completeBody();

		} catch (MessageException e) {

			throw new IllegalStateException("Could not complete the body " + bodyIdentifier, e);

		}

		final MessageImpl duplicate = spawn();
		duplicate.bodyIdentifier = bodyIdentifier;
		duplicate.bodyEncoding = bodyEncoding;
		duplicate.parsedMessageIdentifier = parsedMessageIdentifier;
		// Copied into the duplicate's own lists, so getNewErrors on one message does not clear the
		// other's.
		duplicate.errors.addAll(errors);
		duplicate.newErrors.addAll(newErrors);

		return duplicate;

	}

	@Override
	public int getSourceId() {

		return sourceId;

	}

	@Override
	public void setSourceId(final int sourceId) {

		this.sourceId = sourceId;
		dirty = true;

	}

	@Override
	public int getConnectionId() {

		return connectionId;

	}

	@Override
	public void setConnectionId(final int connectionId) {

		this.connectionId = connectionId;
		dirty = true;

	}

	@Override
	public long getParsedMessageIdentifier() {

		return parsedMessageIdentifier;

	}

	@Override
	public void setParsedMessageIdentifier(final long parsedMessageIdentifier) {

		this.parsedMessageIdentifier = parsedMessageIdentifier;
		dirty = true;

	}

	@Override
	public String getCurrentMessageFormat() {

		return currentMessageFormat;

	}

	@Override
	public void setCurrentMessageFormat(final String messageFormat) {

		currentMessageFormat = messageFormat;
		dirty = true;

	}

	@Override
	public boolean isDirty() {

		return dirty;

	}

	/**
	 * Writes the metadata into new meta data and tells the listener which body it uses. A message persisted for the
	 * first time without a root becomes its own root.
	 */
	@Override
	public void persist() throws MessageException {

		// Completed first, so the metadata never refers to a body still being written.
		completeBody();

		try {

			// Each call creates new meta data, so every persist gives the message a new
			// identifier.
			final WritableMessageData<?> meta = store.createMetaData();
			final MessageIdentifier identifier = new MessageIdentifier(meta.getIdentifier());
			// On a first persist with no inherited root, the root is the new identifier itself.
			final MessageIdentifier root = rootMessageIdentifier == null ? identifier : rootMessageIdentifier;

			try {

				final StringSerialiser serialiser = new StringSerialiser();
				final WritableByteChannel channel = meta.getWritableByteChannel();
				// This write order must match the reading constructor field for field.
				serialiser.serialise(bodyIdentifier == null ? null : bodyIdentifier.toString(), channel);
				serialiser.serialise(root.toFormattedString(), channel);
				serialiser.serialise(parentMessageIdentifier == null ? null : parentMessageIdentifier
						.toFormattedString(), channel);
				serialiser.serialise(Integer.toString(sourceId), channel);
				serialiser.serialise(Integer.toString(connectionId), channel);
				serialiser.serialise(Long.toString(parsedMessageIdentifier), channel);
				serialiser.serialise(currentMessageFormat, channel);
				serialiser.serialise(bodyEncoding, channel);
				serialiser.serialise(Integer.toString(properties.size()), channel);

				for (final PropertyImpl property : properties.values()) {

					serialiser.serialise(property.getName(), channel);
					serialiser.serialise(property.getValue(), channel);
					serialiser.serialise(Boolean.toString(property.isIndexed()), channel);

				}

				writeList(serialiser, channel, errors);
				writeList(serialiser, channel, newErrors);

				if (bodyIdentifier != null) {

					// The listener is told only when there is a body, pairing it with the meta
					// data that refers to it.
					listener.messageDataPersisted(bodyIdentifier, meta.getIdentifier());

				}

			} finally {

				// Closed even when writing fails.
				meta.close();

			}

			// The identifier, root and dirty flag change only after the meta data was written and
			// closed, so a failed persist leaves them as they were.
			messageIdentifier = identifier;
			rootMessageIdentifier = root;
			dirty = false;

		} catch (IOException | MessageDataException | MessageDataStoreException e) {

			// Names the previous identifier, which is null for a message never persisted.
			throw new MessageException("Could not persist the message " + messageIdentifier, e);

		}

	}

	/** Completes the body being written and closes the bodies being read. */
	@Override
	public void close() throws MessageException {

		completeBody();

		// Iterates over a copy because closeBody removes each body from openBodies.
		for (final ReadableBodyImpl body : new ArrayList<ReadableBodyImpl>(openBodies)) {

			closeBody(body);

		}

	}

	@Override
	public MessageIdentifier getRootMessageIdentifier() {

		// Before the first persist both fields are null, so this returns null.
		return rootMessageIdentifier == null ? messageIdentifier : rootMessageIdentifier;

	}

	@Override
	public MessageIdentifier getParentMessageIdentifier() {

		return parentMessageIdentifier;

	}

	@Override
	public MessageIdentifier getMessageIdentifier() {

		return messageIdentifier;

	}

}
