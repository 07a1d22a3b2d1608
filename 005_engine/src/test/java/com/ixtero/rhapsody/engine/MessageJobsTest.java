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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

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
		list.setIndexed();
		Messages.setBody(message, "gr\u00fc\u00dfe", "UTF-16");
		assertEquals("gr\u00fc\u00dfe", Messages.asString(message));
		byte[] large = new byte[100 * 1024];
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
			engine.getMessageService().getMessage(new MessageIdentifier(id.getSource(), id.getMessageId() + 1000));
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
		MessageInternal child = (MessageInternal) parent.spawn();
		Messages.setBody(child, "child", "UTF-8");
		child.persist();
		MessageInternal grandchild = (MessageInternal) child.spawn();
		grandchild.persist();

		assertEquals("parent", Messages.asString(parent));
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

	@Test
	public void cleanupDeletesFullMetaFilesAndTheBodyFilesOnlyTheyUsed() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		MessageService service = engine.getMessageService();
		// its body goes into the first body file, its metadata into the second meta file
		MessageInternal kept = service.createMessage();
		Messages.setBody(kept, "kept", "UTF-8");
		MessageIdentifier dropped = null;
		while (!service.hasMessageFile(2)) {
			MessageInternal message = service.createMessage();
			Messages.setBody(message, new byte[8 * 1024]);
			message.persist();
			dropped = dropped == null ? message.getMessageIdentifier() : dropped;
		}
		kept.persist();
		assertEquals(2, kept.getMessageIdentifier().getFileId());

		assertEquals(Collections.singleton(1), service.getCleanupCandidates());
		List<File> deleted = service.confirmCleanupCandidates(service.getCleanupCandidates());
		File bodies = new File(data, "messagedata/body");
		assertTrue(deleted.contains(new File(data, "messagedata/meta/1")));
		assertTrue(deleted.contains(new File(bodies, "2")));
		assertFalse(deleted.contains(new File(bodies, "1")));
		assertTrue(new File(bodies, "1").exists());
		assertFalse(new File(bodies, "2").exists());
		assertFalse(service.hasMessageFile(1));
		assertTrue(service.hasMessageFile(2));
		assertEquals("kept", Messages.asString(service.getMessage(kept.getMessageIdentifier())));
		try {
			service.getMessage(dropped);
			fail();
		} catch (MessageNotFoundException expected) {
		}
		engine.stop();
	}

	@Test
	public void backupCopiesTheMetaAndBodyFiles() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		MessageInternal message = engine.getMessageService().createMessage();
		Messages.setBody(message, "backed up", "UTF-8");
		message.persist();
		File backup = folder.newFolder();
		engine.getMessageService().backup(backup);
		engine.stop();

		for (String store : new String[] { "meta", "body" }) {
			File[] copies = new File(backup, store).listFiles();
			assertEquals(1, copies.length);
			assertArrayEquals(Files.readAllBytes(new File(data, "messagedata/" + store + "/1").toPath()),
					Files.readAllBytes(copies[0].toPath()));
		}
	}

	@Test
	public void multiValuedPropertiesKeepValuesHoldingTheSeparator() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		MessageInternal message = engine.getMessageService().createMessage();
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
