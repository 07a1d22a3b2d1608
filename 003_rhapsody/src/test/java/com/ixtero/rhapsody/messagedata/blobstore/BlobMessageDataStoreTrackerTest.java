/*
 * Tests that the tracker records which body files each meta file points into. A body file stays
 * live only while some remaining meta file uses it, and that record survives a reopen of the
 * directory.
 */
package com.ixtero.rhapsody.messagedata.blobstore;

import static org.junit.Assert.assertEquals;

import com.ixtero.rhapsody.btree.spi.BTreeServiceImpl;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlobMessageDataStoreTrackerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Puts the file id in the upper 32 bits and the record in the lower, e.g. file 2 record 5
	 * gives 2 << 32 | 5.
	 */
	private static MessageDataIdentifier inFile(int fileId, int record) {
		return new MessageDataIdentifier(1, ((long) fileId << 32) | record);
	}

	@Test
	public void bodyFilesStayLiveWhileAKeptMetaFileUsesThem() throws Exception {
		File directory = folder.newFolder();
		BlobMessageDataStoreTracker tracker = new BlobMessageDataStoreTracker(new BTreeServiceImpl(), directory);
		// body data first, then the meta data it is persisted under
		tracker.messageDataPersisted(inFile(1, 0), inFile(1, 0));
		tracker.messageDataPersisted(inFile(2, 5), inFile(1, 1));
		tracker.messageDataPersisted(inFile(2, 9), inFile(2, 0));
		tracker.messageDataPersisted(inFile(3, 0), inFile(3, 0));
		tracker.removeMetaFileIds(Collections.singleton(1));
		// Body 1 was used only by meta 1, so it is freed. Body 2 still has meta 2, and body 3 has
		// meta 3.
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 3)), tracker.getLiveBodyFileIds());
		tracker.close();

		tracker = new BlobMessageDataStoreTracker(new BTreeServiceImpl(), directory);
		tracker.removeMetaFileIds(Collections.singleton(3));
		// After the reopen, removing meta 3 frees body 3. Body 2 stays because meta 2 remains.
		assertEquals(Collections.singleton(2), tracker.getLiveBodyFileIds());
		tracker.close();
	}
}
