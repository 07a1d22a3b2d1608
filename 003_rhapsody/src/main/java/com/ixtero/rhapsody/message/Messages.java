/*
 * Converts message bodies to and from strings, byte arrays and byte buffers. Reads drain the
 * body's readable channel through a per-thread 2 KB ByteBuffer into a byte array output stream.
 * Writes open a new body through newBody and push the bytes into its writable channel. String
 * conversions use the message's body encoding, or the platform default charset when that is null.
 * Both per-thread objects are reset on each get, so one thread can call these methods repeatedly
 * without clearing anything itself.
 */
package com.ixtero.rhapsody.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

public final class Messages {

	private static final String DEFAULT_CHARSET_NAME = Charset.defaultCharset().name();

	private static final int BUFFER_SIZE = 2 * 1024;

	private static final int MAXIMUM_OUTPUT_STREAM_BUFFER_SIZE = 64 * 1024;

	/**
	 * Holds one 2 KB buffer per thread; get clears it so a position or limit left over from the
	 * last use cannot cut the next read short.
	 */
	private static final ThreadLocal<ByteBuffer> BUFFERS = new ThreadLocal<ByteBuffer>() {

		@Override
		public ByteBuffer get() {

			final ByteBuffer buffer = super.get();
			buffer.clear();

			return buffer;

		}

		@Override
		protected ByteBuffer initialValue() {

			return ByteBuffer.allocate(BUFFER_SIZE);

		}

	};

	/**
	 * Holds one output stream per thread for asBytes; a stream whose internal array grew past 64
	 * KB is swapped for a fresh 2 KB one, so one large body does not keep a large array alive for
	 * that thread.
	 */
	private static final ThreadLocal<InternalByteArrayOutputStream> OUTPUT_STREAMS = new ThreadLocal<InternalByteArrayOutputStream>() {

		@Override
		public InternalByteArrayOutputStream get() {

			final InternalByteArrayOutputStream outputStream = super.get();

			if (outputStream.getBufferSize() > MAXIMUM_OUTPUT_STREAM_BUFFER_SIZE) {

				this.set(this.initialValue());
				// The recursive get finds the new 2 KB stream, which is under the limit, so it
				// takes the reset branch.
				return this.get();

			} else {

				outputStream.reset();
				return outputStream;

			}

		}

		@Override
		protected InternalByteArrayOutputStream initialValue() {

			return new InternalByteArrayOutputStream(BUFFER_SIZE);

		}

	};

	private Messages() {
	}

	public static String asString(final Message message) throws UnsupportedEncodingException, IOException {

		String charsetName = message.getBodyEncoding();

		if (charsetName == null) {

			charsetName = DEFAULT_CHARSET_NAME;

		}

		return new String(asBytes(message), charsetName);

	}

	public static byte[] asBytes(final Message message) throws IOException {

		final ReadableBody body = message.getBody();
		final ByteArrayOutputStream baos = OUTPUT_STREAMS.get();

		final ReadableByteChannel channel = body.getChannel();

		try {

			final ByteBuffer buffer = BUFFERS.get();

			// read returns -1 only at end of stream; flip then sets the limit to the bytes just
			// read with position 0, so array()[0, limit) is exactly the new data.
			while (channel.read(buffer) != -1) {

				buffer.flip();
				baos.write(buffer.array(), 0, buffer.limit());
				buffer.clear();

			}

		} finally {

			channel.close();

		}

		// toByteArray returns a copy, so the result stays valid after this thread's stream is
		// reset by a later call.
		return baos.toByteArray();

	}

	public static ByteBuffer asByteBuffer(final Message message) throws IOException {

		final ReadableBody body = message.getBody();
		// This subclass returns the internal array without copying; that array can be longer than
		// the data, for example 3000 bytes grow it to 4096, so the wrapped buffer's limit is set
		// to size() below.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE) {

			@Override
			public byte[] toByteArray() {

				return buf;

			}

		};

		final ReadableByteChannel channel = body.getChannel();

		try {

			final ByteBuffer buffer = BUFFERS.get();

			while (channel.read(buffer) != -1) {

				buffer.flip();
				baos.write(buffer.array(), 0, buffer.limit());
				buffer.clear();

			}

		} finally {

			channel.close();

		}

		final ByteBuffer byteBuffer = ByteBuffer.wrap(baos.toByteArray());
		byteBuffer.limit(baos.size());

		return byteBuffer;

	}

	public static void setBody(final Message message, final String contents) throws UnsupportedEncodingException,
			IOException {

		String charsetName = message.getBodyEncoding();

		if (charsetName == null) {

			charsetName = DEFAULT_CHARSET_NAME;

		}

		// The default charset is passed on, so it is also recorded as the body encoding.
		setBody(message, contents, charsetName);

	}

	public static void setBody(final Message message, final String contents, final String charsetName)
			throws UnsupportedEncodingException, IOException {

		setBody(message, contents.getBytes(charsetName));
		// The encoding is recorded only after the bytes were written; if the write throws, the old
		// encoding stays.
		message.setBodyEncoding(charsetName);

	}

	public static void setBody(final Message message, final byte[] bytes) throws IOException {

		setBody(message, ByteBuffer.wrap(bytes));

	}

	public static void setBody(final Message message, final ByteBuffer buffer) throws IOException {

		final WritableByteChannel channel = message.newBody().getChannel();

		try {

			// A single write may take fewer bytes than remain, so it loops; afterwards the
			// caller's buffer has position equal to its limit.
			while (buffer.hasRemaining()) {

				channel.write(buffer);

			}

		} finally {

			channel.close();

		}

	}

	public static void setBody(final Message message, final ByteBuffer buffer, final String charsetName)
			throws IOException {

		setBody(message, buffer);
		message.setBodyEncoding(charsetName);

	}

	private static class InternalByteArrayOutputStream extends ByteArrayOutputStream {

		InternalByteArrayOutputStream(final int initialSize) {

			super(initialSize);

		}

		int getBufferSize() {

			return buf.length;

		}

	}

}
