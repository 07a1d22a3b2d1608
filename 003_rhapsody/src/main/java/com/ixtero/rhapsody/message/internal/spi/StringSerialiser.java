package com.ixtero.rhapsody.message.internal.spi;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Serialises Strings to and deserialises them from byte channels. Each String is written as a 4 byte length
 * in bytes followed by its 16 bit characters; a null String is written as a negative length. The buffers used
 * are kept and reused between calls.
 */
final class StringSerialiser {
    private final ByteBuffer intBuffer = ByteBuffer.allocate(4);
    private ByteBuffer buffer = null;

    /**
     * Serialise the passed String object into the channel.
     *
     * @param str the String to serialise
     * @param channel the channel to serialise to
     * @throws java.io.IOException if there is a problem serialising
     */
    public void serialise(final String str, final WritableByteChannel channel) throws IOException {
        if (null == str) {
            // nulls are sent as negative lengths
            intBuffer.clear();
            intBuffer.putInt(-1);
            intBuffer.flip();
            do {
                channel.write(intBuffer);
            } while (intBuffer.hasRemaining());
            return;
        }

        // ensure adequate size
        final int requiredSize = 2 * str.length(); // 2 bytes per character
        if (null == buffer || buffer.capacity() < requiredSize) {
            // need more space
            buffer = ByteBuffer.allocate(requiredSize);
        }
        buffer.limit(requiredSize);
        buffer.rewind();

        // write each character
        for (final char c: str.toCharArray()) {
            buffer.putChar(c);
        }

        // send length
        intBuffer.clear();
        intBuffer.putInt(buffer.position());
        intBuffer.flip();
        do {
            channel.write(intBuffer);
        } while (intBuffer.hasRemaining());

        // send string
        buffer.flip();
        do {
            channel.write(buffer);
        } while (buffer.hasRemaining());
    }

    /**
     * Deserialise the next String object in the channel. If the string is null, then it was sent with a
     * negative length and we return null.
     *
     * @param channel the channel to read from
     * @return the String next serialised in the channel, or null if the String was null and -1 length sent
     * @throws java.io.IOException if there is a problem reading from the channel
     */
    public String deserialise(final ReadableByteChannel channel) throws IOException {
        int length;

        // read length
        intBuffer.clear();
        do {
            if (channel.read(intBuffer) < 0) {
                throw new EOFException();
            }
        } while (intBuffer.hasRemaining());
        intBuffer.flip();
        length = intBuffer.getInt();
        if (length < 0) {
            return null;
        }

        // ensure buffer is large enough
        if (null == buffer || buffer.capacity() < length) {
            // need more space
            buffer = ByteBuffer.allocate(length);
        }
        buffer.limit(length);
        buffer.rewind();

        // read the string
        do {
            if (channel.read(buffer) < 0) {
                throw new EOFException();
            }
        } while (buffer.hasRemaining());

        // put in string
        buffer.rewind();
        final CharBuffer cb = buffer.asCharBuffer();
        return cb.toString();
    }
}
