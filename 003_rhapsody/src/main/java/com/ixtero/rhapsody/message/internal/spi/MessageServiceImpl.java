/*
 * Hands out messages built over one message data store and passes file cleanup and backup to the
 * blob message data store. Each new or loaded message gets the same store and the persistence
 * listener taken once from the blob store at construction. Loading reads the message's metadata,
 * builds the message from its channel, and closes the metadata whether or not that succeeds.
 * Backup copies the blob store's files and then the listener's own B-tree.
 */
package com.ixtero.rhapsody.message.internal.spi;

import com.ixtero.rhapsody.message.internal.MessageIdentifier;
import com.ixtero.rhapsody.message.internal.MessageInternal;
import com.ixtero.rhapsody.message.internal.MessageNotFoundException;
import com.ixtero.rhapsody.message.internal.MessageService;
import com.ixtero.rhapsody.message.internal.MessageServiceException;
import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataNotFoundException;
import com.ixtero.rhapsody.messagedata.MessageDataPersistenceListener;
import com.ixtero.rhapsody.messagedata.MessageDataStore;
import com.ixtero.rhapsody.messagedata.MessageDataStoreException;
import com.ixtero.rhapsody.messagedata.ReadableMessageData;
import com.ixtero.rhapsody.messagedata.blobstore.BlobMessageDataStore;
import com.ixtero.rhapsody.messagedata.blobstore.BlobMessageDataStoreTracker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Messages over a message data store: I/O through the given store (the blob message data store itself, or a store
 * over it), cleanup and backup through the blob message data store, whose listener learns which bodies persisted
 * messages use.
 */
public class MessageServiceImpl implements MessageService {

	private static final Logger LOG = Logger.getLogger(MessageServiceImpl.class);

	private final MessageDataStore<?> store;
	private final BlobMessageDataStore blobStore;
	private final MessageDataPersistenceListener listener;

	public MessageServiceImpl(final MessageDataStore<?> store, final BlobMessageDataStore blobStore) {

		this.store = store;
		this.blobStore = blobStore;
		// Fetched once here and shared by every message this service creates; backup later casts
		// it to BlobMessageDataStoreTracker, so the blob store must supply a listener of that
		// class.
		this.listener = blobStore.getMessageDataPersistenceListener();

	}

	@Override
	public MessageInternal createMessage() {

		return new MessageImpl(store, listener);

	}

	@Override
	public MessageInternal getMessage(final MessageIdentifier messageIdentifier) throws MessageNotFoundException {

		final ReadableMessageData meta;

		// The lookup has its own try block so a missing message is rethrown before meta exists;
		// the finally below runs only once meta has been assigned.
		try {

			meta = store.getMetaData(messageIdentifier.getMessageDataIdentifier());

		} catch (MessageDataNotFoundException e) {

			throw new MessageNotFoundException("No message " + messageIdentifier, e);

		}

		try {

			return new MessageImpl(store, listener, messageIdentifier, meta.getReadableByteChannel());

		} catch (IOException e) {

			// An IOException from opening the channel or building the message is also reported as
			// not found, so callers handle a single checked exception.
			throw new MessageNotFoundException("Could not read the message " + messageIdentifier, e);

		} finally {

			try {

				meta.close();

			} catch (MessageDataException e) {

				// A close failure is only logged, so it never replaces the returned message or an
				// exception already on its way out.
				LOG.warn("Could not close the metadata of " + messageIdentifier, e);

			}

		}

	}

	@Override
	public boolean hasMessageFile(final int fileId) {

		// File presence is asked of the I/O store, while cleanup candidates come from the blob
		// store.
		return store.hasMetaDataFile(fileId);

	}

	@Override
	public Set<Integer> getCleanupCandidates() {

		return blobStore.getCleanupCandidates();

	}

	@Override
	public List<File> confirmCleanupCandidates(final Set<Integer> candidates) throws MessageServiceException {

		try {

			return blobStore.confirmCleanupCandidates(candidates);

		} catch (MessageDataStoreException e) {

			// The candidate ids go into the message so a failed cleanup names the files involved.
			throw new MessageServiceException("Could not clean up the message files " + candidates, e);

		}

	}

	/** Copies the meta files into "meta", the body files into "body" and the tracker's B-tree into "tracker" under the folder. */
	@Override
	public void backup(final File backupFolder) throws IOException {

		// Meta and body files are copied first; if that step throws IOException, the tracker is
		// not copied.
		blobStore.backup(new File(backupFolder, "meta"), new File(backupFolder, "body"));
		((BlobMessageDataStoreTracker) listener).backup(new File(backupFolder, "tracker"));

	}

}
