/*
 * Gives writers of a message body one shared channel and fresh OutputStreams, and both write to
 * the channel of the WritableMessageData. The constructor wraps that channel once, and the
 * wrapper's close does nothing. Callers that close the channel or a stream therefore leave the
 * data open. Only the package-private close releases the data, and it turns a MessageDataException
 * into a MessageException.
 */
package com.ixtero.rhapsody.message.internal.spi;

import com.ixtero.rhapsody.message.MessageException;
import com.ixtero.rhapsody.message.WritableBody;
import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.WritableMessageData;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Class for modifying the body of a Message/Request/Response. Provides ways of writing the contents of a body.
 */
final class WritableBodyImpl implements WritableBody {
    private final WritableMessageData<?> writableMessageData;
    private final WritableBodyByteChannel writableChannel;

    /**
     * Exception text used when closing the data fails.
     */
    private static final String MESSAGE = decode("");

    WritableBodyImpl(final WritableMessageData<?> data) {
        writableMessageData = data;
        // Built once, so every getChannel call returns the same wrapper.
        this.writableChannel = new WritableBodyByteChannel(writableMessageData.getWritableByteChannel());
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles every five characters, so index 6 gives 6 % 5 = 1, mask 26. XOR with
            // the same mask again undoes the change.
            switch (i % 5) {
                case 0:
                    mask = 119;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public WritableByteChannel getChannel() {
        return writableChannel;
    }

    @Override
    public OutputStream getOutputStream() {
        // Each call makes a new stream that holds only its one-byte array. OutputStream's
        // inherited close does nothing, so closing the stream leaves the data open.
        return new OutputStream() {
            private final WritableByteChannel channel = getChannel();
            private final byte[] singleByteBuffer = new byte[1];

            @Override
            public void write(int b) throws IOException {
                // The cast keeps only the low eight bits, so 0x1FF is written as byte 0xFF.
                singleByteBuffer[0] = (byte) b;
                this.write(singleByteBuffer, 0, 1);
            }

            @Override
            public void write(byte[] b, int offset, int length) throws IOException {
                ByteBuffer byteBuffer = ByteBuffer.wrap(b, offset, length);
                // A channel write may take only part of the buffer, so it repeats until every byte
                // from offset to offset + length is written.
                do {
                    channel.write(byteBuffer);
                } while(byteBuffer.hasRemaining());
            }
        };
    }

    MessageDataIdentifier getIdentifier() {
        return writableMessageData.getIdentifier();
    }

    void close() throws MessageException {
        // won't be accessing the channel anymore
        try {
            writableMessageData.close();
        } catch (MessageDataException e) {
            throw new MessageException(MESSAGE, e);
        }
    }

    /**
     * Forwards write and isOpen to the data's channel but swallows close.
     */
    private static final class WritableBodyByteChannel implements WritableByteChannel {
        private final WritableByteChannel channel;

        WritableBodyByteChannel(final WritableByteChannel c) {
            channel = c;
        }

        @Override
        public int write(final ByteBuffer src) throws IOException {
            return channel.write(src);
        }

        @Override
        public void close() {
            // intentionally ignored
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }
    }
}
