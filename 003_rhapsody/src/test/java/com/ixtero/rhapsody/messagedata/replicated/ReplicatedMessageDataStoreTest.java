/*
 * Tests the replicated message data store over a delegate whose body data channel fails on every
 * write. One test asks for body data of another node that was never copied here and expects it not
 * to be found. The other checks that when closing replicated body data fails, the delegate's body
 * data is still closed.
 */
package com.ixtero.rhapsody.messagedata.replicated;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.btree.spi.BTreeServiceImpl;
import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.MessageDataNotFoundException;
import com.ixtero.rhapsody.messagedata.MessageDataStore;
import com.ixtero.rhapsody.messagedata.ReadableMessageData;
import com.ixtero.rhapsody.messagedata.WritableMessageData;
import com.ixtero.rhapsody.node.spi.NodeServiceImpl;
import com.ixtero.rhapsody.replication.spi.ReplicatorServiceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplicatedMessageDataStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Hands out body data whose channel fails to write, and tells whether it was closed. */
	private static final class FailingWritesStore implements MessageDataStore<FailingWritesStore> {
		/**
		 * Set by the body data's close, so the test can see that the delegate was closed.
		 */
		boolean bodyClosed;

		/**
		 * There are no meta files, and the read and meta-creation operations throw, so any
		 * unexpected use fails the test.
		 */
		public boolean hasMetaDataFile(int fileId) {
			return false;
		}

		public ReadableMessageData getMetaData(MessageDataIdentifier identifier) {
			throw new UnsupportedOperationException();
		}

		public WritableMessageData<FailingWritesStore> createMetaData() {
			throw new UnsupportedOperationException();
		}

		public ReadableMessageData getBodyData(MessageDataIdentifier identifier) {
			throw new UnsupportedOperationException();
		}

		public WritableMessageData<FailingWritesStore> createBodyData() {
			return new WritableMessageData<FailingWritesStore>() {
				public MessageDataIdentifier getIdentifier() {
					// A local-node identifier, as body data made on this node would have.
					return new MessageDataIdentifier(NodeServiceImpl.LOCAL_NODE_ID, 1);
				}

				public void close() {
					bodyClosed = true;
				}

				public WritableByteChannel getWritableByteChannel() {
					return new WritableByteChannel() {
						public int write(ByteBuffer src) throws IOException {
							// Every write throws, as it would when the disk is full.
							throw new IOException("disk full");
						}

						public boolean isOpen() {
							return true;
						}

						public void close() {
						}
					};
				}
			};
		}

		public void close() {
		}
	}

	private ReplicatedMessageDataStore store(FailingWritesStore delegate) throws Exception {
		File directory = folder.newFolder();
		return new ReplicatedMessageDataStore(new NodeServiceImpl(), new ReplicatorServiceImpl(), new BTreeServiceImpl(), delegate,
				new File(directory, "bodyindex"), new File(directory, "metaindex"));
	}

	@Test
	public void bodyDataOfAnotherNodeThatWasNeverCopiedHereIsNotFound() throws Exception {
		ReplicatedMessageDataStore store = store(new FailingWritesStore());
		try {
			// A node id other than the local one, with nothing copied for it, must be reported as
			// not found.
			store.getBodyData(new MessageDataIdentifier(NodeServiceImpl.LOCAL_NODE_ID + 1, 1));
			fail();
		} catch (MessageDataNotFoundException expected) {
		}
		store.close();
	}

	@Test
	public void bodyDataWhoseLastBytesFailToWriteIsStillClosedUnderneath() throws Exception {
		FailingWritesStore delegate = new FailingWritesStore();
		ReplicatedMessageDataStore store = store(delegate);
		WritableMessageData<ReplicatedMessageDataStore> body = store.createBodyData();
		// The test expects this write to succeed. The failure is expected at close, when the last
		// bytes reach the failing channel.
		body.getWritableByteChannel().write(ByteBuffer.wrap("body".getBytes()));
		try {
			body.close();
			fail();
		} catch (MessageDataException expected) {
		}
		// Even though close failed, the delegate's body data must have been closed.
		assertTrue(delegate.bodyClosed);
		store.close();
	}
}
