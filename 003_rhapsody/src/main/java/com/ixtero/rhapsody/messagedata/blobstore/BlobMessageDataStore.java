package com.ixtero.rhapsody.messagedata.blobstore;

import com.ixtero.rhapsody.blobstore.BlobStore;
import com.ixtero.rhapsody.blobstore.BlobStoreService;
import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.BTreeServiceException;
import com.ixtero.rhapsody.messagedata.MessageDataCreationException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.MessageDataNotFoundException;
import com.ixtero.rhapsody.messagedata.MessageDataPersistenceListener;
import com.ixtero.rhapsody.messagedata.MessageDataStore;
import com.ixtero.rhapsody.messagedata.MessageDataStoreException;
import com.ixtero.rhapsody.messagedata.ReadableMessageData;
import com.ixtero.rhapsody.messagedata.WritableMessageData;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Blob store based {@link MessageDataStore}.
 * 
 */
public final class BlobMessageDataStore implements MessageDataStore<BlobMessageDataStore> {

	private static final Logger LOG = Logger.getLogger(BlobMessageDataStore.class);

	public interface Configuration {

		File getTrackerDirectory();

		File getBodyStoreDirectory();

		short getBodyStoreRecordSize();

		int getBodyStoreRecordsPerFile();

		File getMetaStoreDirectory();

		short getMetaStoreRecordSize();

		int getMetaStoreRecordsPerFile();

		boolean forceStores();
	}

	final int localNodeId;
	private final BlobStore bodyDataStore;
	private final BlobStore metaDataStore;
	private final BlobMessageDataStoreTracker blobMessageDataStoreTracker;

	/**
	 * Create a new {@link BlobMessageDataStore}.
	 * 
	 * @param blobStoreService
	 *            the {@link BlobStoreService}
	 * @param bTreeService
	 *            the {@link BTreeService} to use with the tracker
	 * @param localNodeId
	 *            the local Rhapsody node id
	 * @param configuration
	 *            the {@link Configuration}
	 * @throws IOException
	 *             if problems occur opening the various {@link BlobStore}s
	 * @throws BTreeServiceException
	 *             if problems occur opening the {@link BlobMessageDataStoreTracker}
	 */
	public BlobMessageDataStore(BlobStoreService blobStoreService, BTreeService bTreeService, int localNodeId,
			Configuration configuration) throws IOException, BTreeServiceException {
		this.localNodeId = localNodeId;
		this.bodyDataStore = blobStoreService.getBlobStore(new BodyStoreConfiguration(configuration));
		this.metaDataStore = blobStoreService.getBlobStore(new MetaStoreConfiguration(configuration));
		this.blobMessageDataStoreTracker = new BlobMessageDataStoreTracker(bTreeService,
				configuration.getTrackerDirectory());
	}

	@Override
	public boolean hasMetaDataFile(int metaFileId) {
		return metaDataStore.hasStoreFile(metaFileId);
	}

	@Override
	public ReadableMessageData getMetaData(MessageDataIdentifier messageDataId) throws MessageDataNotFoundException {
		try {
			return new BlobReadableMessageData(localNodeId, metaDataStore.getReadableBlob(messageDataId.getMessageId()));
		} catch (IOException e) {
			throw new MessageDataNotFoundException(messageDataId, MESSAGES[1], e);
		}
	}

	@Override
	public WritableMessageData<BlobMessageDataStore> createMetaData() throws MessageDataCreationException {
		try {
			return new BlobWritableMessageData(localNodeId, metaDataStore.allocateWritableBlob());
		} catch (IOException e) {
			throw new MessageDataCreationException(MESSAGES[3], e);
		}
	}

	@Override
	public ReadableMessageData getBodyData(MessageDataIdentifier messageDataId) throws MessageDataNotFoundException {
		try {
			return new BlobReadableMessageData(localNodeId, bodyDataStore.getReadableBlob(messageDataId.getMessageId()));
		} catch (IOException e) {
			throw new MessageDataNotFoundException(messageDataId, MESSAGES[2], e);
		}
	}

	@Override
	public WritableMessageData<BlobMessageDataStore> createBodyData() throws MessageDataCreationException {
		try {
			return new BlobWritableMessageData(localNodeId, bodyDataStore.allocateWritableBlob());
		} catch (IOException e) {
			throw new MessageDataCreationException(MESSAGES[0], e);
		}
	}

	@Override
	public void close() throws MessageDataStoreException {
		try {
			try {
				bodyDataStore.close();
			} catch (IOException e) {
				throw new MessageDataStoreException(MESSAGES[10], e);
			}
		} finally {
			try {
				metaDataStore.close();
			} catch (IOException e) {
				throw new MessageDataStoreException(MESSAGES[8], e);
			} finally {
				try {
					blobMessageDataStoreTracker.close();
				} catch (IOException e) {
					throw new MessageDataStoreException(MESSAGES[9], e);
				}
			}
		}

	}

	/**
	 * @return {@link MessageDataPersistenceListener} (the blob message store tracker)
	 */
	public MessageDataPersistenceListener getMessageDataPersistenceListener() {
		return blobMessageDataStoreTracker;
	}

	/**
	 * @return meta-data store tracked persisted meta-data files ids of the files that can be cleared up
	 */
	public Set<Integer> getCleanupCandidates() {
		return new HashSet<Integer>(metaDataStore.getCleanupCandidates().keySet());
	}

	/**
	 * Clean up the persisted meta-data and body-data. The persisted meta-data file ids that have been deleted are used
	 * as the basis for cleaning up the body-data. The body-data that have been deleted returned in a list along with the
	 * meta-data.
	 * 
	 * @param candidates
	 *            that can be cleaned up
	 * 
	 * @return successfully cleaned up files
	 * @throws MessageDataStoreException
	 *             if there is trouble cleaning up the candidates
	 */
	public List<File> confirmCleanupCandidates(Set<Integer> candidates) throws MessageDataStoreException {
		Map<Integer, File> confirmedCandidates = metaDataStore.getCleanupCandidates();
		for (Iterator<Map.Entry<Integer, File>> iterator = confirmedCandidates.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry<Integer, File> confirmedCandidate = iterator.next();
			final boolean candidateConfirmed = candidates.contains(confirmedCandidate.getKey());
			if (!candidateConfirmed) {
				iterator.remove();
			}
		}

		try {
			blobMessageDataStoreTracker.removeMetaFileIds(confirmedCandidates.keySet());
		} catch (IOException e) {
			throw new MessageDataStoreException(MESSAGES[6], e);
		}

		final List<File> cleanedUpFiles = metaDataStore.confirmCleanupCandidates(confirmedCandidates);

		final Map<Integer, File> bodyDataCandidates = bodyDataStore.getCleanupCandidates();
		bodyDataCandidates.keySet().removeAll(blobMessageDataStoreTracker.getLiveBodyFileIds());

		cleanedUpFiles.addAll(bodyDataStore.confirmCleanupCandidates(bodyDataCandidates));

		LOG.info(MESSAGES[5] + confirmedCandidates.size() + MESSAGES[7] + bodyDataCandidates.size()
				+ MESSAGES[4]);
		return cleanedUpFiles;
	}

	/**
	 * Backup the {@link MessageDataStore} to the given backup directories.
	 * 
	 * @param backupMetaDataDir
	 *            the directory to backup meta data to
	 * @param backupBodyDataDir
	 *            the directory to backup body data to
	 * @throws IOException
	 *             fails to backup
	 */
	public void backup(File backupMetaDataDir, File backupBodyDataDir) throws IOException {
		metaDataStore.backup(backupMetaDataDir);
		bodyDataStore.backup(backupBodyDataDir);
	}

	/**
	 * Decodes a string stored XOR-encoded with a repeating key.
	 */
	private static String decode(String encoded, int... key) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}

	private static final class MetaStoreConfiguration implements com.ixtero.rhapsody.blobstore.Configuration {
		
		private static final String META_STORE_FILE_EXTENSION = decode("", 60, 77, 110, 6, 115);
		
		private final Configuration configuration;
		
		MetaStoreConfiguration(Configuration configuration) {
			this.configuration = configuration;
		}
		
		@Override
		public File getDirectory() {
			return configuration.getMetaStoreDirectory();
		}

		@Override
		public String getExtension() {
			return META_STORE_FILE_EXTENSION;
		}

		@Override
		public boolean forceOnClose() {
			return configuration.forceStores();
		}
		
		@Override
		public int getNumberOfRecords() {
			return configuration.getMetaStoreRecordsPerFile();
		}

		@Override
		public short getRecordSize() {
			return configuration.getMetaStoreRecordSize();
		}
		
	}
	
	private static final class BodyStoreConfiguration implements com.ixtero.rhapsody.blobstore.Configuration {
		
		private static final String BODY_STORE_FILE_EXTENSION = decode("", 9, 108, 114, 118, 6);
		
		private final Configuration configuration;
		
		BodyStoreConfiguration(Configuration configuration) {
			this.configuration = configuration;
		}
		
		@Override
		public File getDirectory() {
			return configuration.getBodyStoreDirectory();
		}

		@Override
		public String getExtension() {
			return BODY_STORE_FILE_EXTENSION;
		}

		@Override
		public boolean forceOnClose() {
			return configuration.forceStores();
		}
		
		@Override
		public int getNumberOfRecords() {
			return configuration.getBodyStoreRecordsPerFile();
		}

		@Override
		public short getRecordSize() {
			return configuration.getBodyStoreRecordSize();
		}
		
	}
	
	private static final String[] MESSAGES = {
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1),
		decode("", 127, 72, 66, 124, 1)
	};
}
