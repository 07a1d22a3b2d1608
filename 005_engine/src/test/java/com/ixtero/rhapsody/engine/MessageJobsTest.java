/*
 * Checks the engine's message store end to end: properties, bodies and errors persisted and read
 * back after a restart, lookups of messages that are not stored, spawned child messages, the
 * cleanup of meta and body files, backup, and multi-valued properties. Messages come from
 * MessageService.createMessage, are filled through the Messages and Properties helpers and stored
 * by persist; the MessageIdentifier they get is what finds them later.
 * persistUntilTheSecondMetaFile fills the store until a second meta file exists, and the cleanup
 * and backup tests depend on the layout it leaves under messagedata/meta and messagedata/body.
 */
package com.ixtero.rhapsody.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.message.Messages;
import com.ixtero.rhapsody.message.Properties;
import com.ixtero.rhapsody.message.Property;
import com.ixtero.rhapsody.message.internal.MessageIdentifier;
import com.ixtero.rhapsody.message.internal.MessageInternal;
import com.ixtero.rhapsody.message.internal.MessageNotFoundException;
import com.ixtero.rhapsody.message.internal.MessageService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aPersistedMessageComesBackWholeAfterARestart() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		MessageInternal message = engine.getMessageService().createMessage();
		message.getProperty("name").setValue("value");
		Property list = message.getProperty("list");
		Properties.addPropertyValue(list, "a");
		Properties.addPropertyValue(list, "b");
		// Only list is marked indexed; the read-back shows that name stays unindexed.
		list.setIndexed();
		// Replacing this text body with bytes keeps the UTF-16 encoding, as the read-back after
		// the restart shows.
		Messages.setBody(message, "gr\u00fc\u00dfe", "UTF-16");
		assertEquals("gr\u00fc\u00dfe", Messages.asString(message));
		byte[] large = new byte[100 * 1024];
		// A fixed seed makes the 100 KB body the same on every run.
		new Random(3).nextBytes(large);
		Messages.setBody(message, large);
		assertArrayEquals(large, Messages.asBytes(message));
		assertEquals(ByteBuffer.wrap(large), Messages.asByteBuffer(message));
		message.addError("first");
		assertEquals(Arrays.asList("first"), message.getNewErrors());
		message.addError("second");
		message.persist();
		MessageIdentifier id = message.getMessageIdentifier();
		engine.stop();

		engine = new Engine(data);
		MessageInternal read = engine.getMessageService().getMessage(id);
		assertEquals(id, read.getMessageIdentifier());
		assertEquals(2, read.getPropertyCount());
		assertEquals("value", read.getProperty("name").getValue());
		assertEquals(Arrays.asList("a", "b"), Properties.toStringList(read.getProperty("list").getValue()));
		assertTrue(read.getProperty("list").isIndexed());
		assertFalse(read.getProperty("name").isIndexed());
		assertEquals("UTF-16", read.getBodyEncoding());
		assertEquals(Arrays.asList("first", "second"), read.getErrors());
		assertEquals(Arrays.asList("second"), read.getNewErrors());
		assertFalse(read.hasNewError());
		assertArrayEquals(large, Messages.asBytes(read));
		try {
			// An id 1000 past the persisted one on the same source was never stored, so the lookup
			// throws MessageNotFoundException.
			engine.getMessageService().getMessage(new MessageIdentifier(id.getSource(), id.getMessageId() + 1000));
			fail();
		} catch (MessageNotFoundException expected) {
		}
		engine.stop();
	}

	@Test
	public void aMessageOfAnotherNodeThatWasNeverCopiedHereIsNotFound() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		MessageInternal message = engine.getMessageService().createMessage();
		message.persist();
		MessageIdentifier id = message.getMessageIdentifier();
		try {
			// Changing only the source gives an identifier that this engine never stored, so the
			// lookup throws instead of reaching another node.
			engine.getMessageService().getMessage(new MessageIdentifier(id.getSource() + 1, id.getMessageId(), 0));
			fail();
		} catch (MessageNotFoundException expected) {
		}
		engine.stop();
	}

	@Test
	public void aSpawnedMessageHasItsOwnBodyAndPointsToItsParentAndRoot() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		MessageService service = engine.getMessageService();
		MessageInternal parent = service.createMessage();
		Messages.setBody(parent, "parent", "UTF-8");
		parent.persist();
		// Each spawned message gets its own body; the grandchild is spawned from the child and
		// persisted without a body of its own.
		MessageInternal child = (MessageInternal) parent.spawn();
		Messages.setBody(child, "child", "UTF-8");
		child.persist();
		MessageInternal grandchild = (MessageInternal) child.spawn();
		grandchild.persist();

		assertEquals("parent", Messages.asString(parent));
		// A first message is its own root and has no parent; a spawned message names the one it
		// came from as parent and keeps the first message as root.
		assertEquals(parent.getMessageIdentifier(), parent.getRootMessageIdentifier());
		assertNull(parent.getParentMessageIdentifier());
		MessageInternal read = service.getMessage(child.getMessageIdentifier());
		assertEquals("child", Messages.asString(read));
		assertEquals(parent.getMessageIdentifier(), read.getParentMessageIdentifier());
		assertEquals(parent.getMessageIdentifier(), read.getRootMessageIdentifier());
		read = service.getMessage(grandchild.getMessageIdentifier());
		assertEquals(child.getMessageIdentifier(), read.getParentMessageIdentifier());
		assertEquals(parent.getMessageIdentifier(), read.getRootMessageIdentifier());
		engine.stop();
	}

	/**
	 * Persists messages with 8 KB bodies until the second meta file is started, then one whose small body went into the
	 * first body file before them and whose metadata goes into the second meta file; its identifier comes last.
	 */
	private static List<MessageIdentifier> persistUntilTheSecondMetaFile(MessageService service) throws Exception {
		List<MessageIdentifier> persisted = new ArrayList<MessageIdentifier>();
		// kept gets its body now but is persisted only after the loop, so its metadata follows all
		// the 8 KB messages.
		MessageInternal kept = service.createMessage();
		Messages.setBody(kept, "kept", "UTF-8");
		// How many 8 KB messages this takes depends on how much one meta file holds, so the list
		// length varies with the store's sizes.
		while (!service.hasMessageFile(2)) {
			MessageInternal message = service.createMessage();
			Messages.setBody(message, new byte[8 * 1024]);
			message.persist();
			persisted.add(message.getMessageIdentifier());
		}
		kept.persist();
		persisted.add(kept.getMessageIdentifier());
		return persisted;
	}

	@Test
	public void cleanupDeletesFullMetaFilesAndTheBodyFilesOnlyTheyUsed() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		MessageService service = engine.getMessageService();
		List<MessageIdentifier> persisted = persistUntilTheSecondMetaFile(service);
		MessageIdentifier kept = persisted.get(persisted.size() - 1);
		// kept was persisted after the second meta file appeared, so its metadata lies in file 2.
		assertEquals(2, kept.getFileId());

		// Only meta file 1 is offered for cleanup; file 2 still holds kept.
		assertEquals(Collections.singleton(1), service.getCleanupCandidates());
		// Counted before cleanup to work out the expected deletions: with 6 body files, meta file
		// 1 plus 6 - 2 = 4 body files go, 5 files in all.
		int bodyFiles = new File(data, "messagedata/body").list().length;
		List<File> deleted = service.confirmCleanupCandidates(service.getCleanupCandidates());
		// the first meta file and every body file but the kept message's and the newest
		assertEquals(1 + bodyFiles - 2, deleted.size());
		for (File file : deleted) {
			assertFalse(file.exists());
		}
		assertFalse(service.hasMessageFile(1));
		assertTrue(service.hasMessageFile(2));
		// kept survives with its body, while the first persisted message, whose metadata was in
		// file 1, is gone.
		assertEquals("kept", Messages.asString(service.getMessage(kept)));
		try {
			service.getMessage(persisted.get(0));
			fail();
		} catch (MessageNotFoundException expected) {
		}
		engine.stop();
	}

	@Test
	public void backupCopiesTheMetaAndBodyFiles() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		List<MessageIdentifier> persisted = persistUntilTheSecondMetaFile(engine.getMessageService());
		File backup = folder.newFolder();
		engine.getMessageService().backup(backup);
		engine.stop();

		// The backup holds a byte-for-byte copy of every meta and body file under the same names.
		for (String store : new String[] { "meta", "body" }) {
			File[] copies = new File(backup, store).listFiles();
			assertEquals(new File(data, "messagedata/" + store).list().length, copies.length);
			for (File copy : copies) {
				assertArrayEquals(Files.readAllBytes(new File(data, "messagedata/" + store + "/" + copy.getName()).toPath()),
						Files.readAllBytes(copy.toPath()));
			}
		}

		// restored, the first meta file's cleanup keeps the body file that the kept message shares with it
		Path restored = folder.newFolder().toPath();
		// Files.walk returns a directory before its contents, so each directory exists before
		// files are copied into it, rebuilding the layout under messagedata.
		try (Stream<Path> paths = Files.walk(backup.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = restored.resolve("messagedata").resolve(backup.toPath().relativize(path));
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
		engine = new Engine(restored.toFile());
		MessageService service = engine.getMessageService();
		// On the restored data the cleanup still removes meta file 1 and leaves kept readable.
		service.confirmCleanupCandidates(service.getCleanupCandidates());
		assertFalse(service.hasMessageFile(1));
		assertEquals("kept", Messages.asString(service.getMessage(persisted.get(persisted.size() - 1))));
		engine.stop();
	}

	@Test
	public void multiValuedPropertiesKeepValuesHoldingTheSeparator() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		MessageInternal message = engine.getMessageService().createMessage();
		// A value holding the separator, one ending in it and an empty value all come back
		// unchanged through toPropertyValue, addPropertyValue, persist and toStringList.
		List<String> values = Arrays.asList("a,b", "c", "");
		message.getProperty("list").setValue(Properties.toPropertyValue(values));
		Properties.addPropertyValue(message.getProperty("list"), "d,");
		message.persist();
		engine.stop();

		engine = new Engine(data);
		String value = engine.getMessageService().getMessage(message.getMessageIdentifier()).getProperty("list").getValue();
		assertEquals(Arrays.asList("a,b", "c", "", "d,"), Properties.toStringList(value));
		engine.stop();
	}
}
