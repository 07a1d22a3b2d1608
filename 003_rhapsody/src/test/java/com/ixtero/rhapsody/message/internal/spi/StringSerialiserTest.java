/*
 * Checks that deserialising a cut-short stream fails with EOFException instead of returning part
 * of a string or waiting for bytes that never come. The timeouts catch a read that does not end.
 */
package com.ixtero.rhapsody.message.internal.spi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.channels.Channels;
import java.util.Arrays;

import org.junit.Test;

public class StringSerialiserTest {

	/** Serialises "text" (a 4 byte length and 8 bytes), reads it back whole and then cut to its first bytes. */
	private static String readBackCutTo(int length) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new StringSerialiser().serialise("text", Channels.newChannel(out));
		assertEquals("text", new StringSerialiser().deserialise(Channels.newChannel(new ByteArrayInputStream(out.toByteArray()))));
		return new StringSerialiser().deserialise(Channels.newChannel(new ByteArrayInputStream(Arrays.copyOf(out.toByteArray(), length))));
	}

	@Test(timeout = 10000, expected = EOFException.class)
	public void aStreamEndingInsideTheLengthFailsToRead() throws Exception {
		// Only 2 of the 4 length bytes remain.
		readBackCutTo(2);
	}

	@Test(timeout = 10000, expected = EOFException.class)
	public void aStreamEndingInsideTheStringFailsToRead() throws Exception {
		// The length is whole, but only 6 of the 8 string bytes follow it.
		readBackCutTo(10);
	}
}
