/*
 * Presents a message's readable data as an NIO channel or as an InputStream, and both read from
 * the channel the ReadableMessageData supplies. The stream is built on a channel from getChannel,
 * so both views read the same way. Closing either view does not close the data itself; it passes
 * this body back to the owning MessageImpl through closeBody. The package-private close releases
 * the data and turns a MessageDataException into a MessageException.
 */
package com.ixtero.rhapsody.message.internal.spi;

import com.ixtero.rhapsody.message.MessageException;
import com.ixtero.rhapsody.message.ReadableBody;
import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.ReadableMessageData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

final class ReadableBodyImpl implements ReadableBody {
    /**
     * Created on the first getInputStream call and returned on later calls. It is volatile, so a
     * thread sees a stream that another thread stored.
     */
    private volatile InputStream bodyInputStream;

    final ReadableMessageData body;
    final MessageImpl message;

    /**
     * Exception texts: index 0 is used when closing fails and index 1 by toString.
     */
    private static final String[] MESSAGES = {
            decode(""),
            decode("")
    };

    ReadableBodyImpl(MessageImpl message, ReadableMessageData data) {
        this.message = message;
        this.body = data;
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so index 7 uses 7 % 5 = 2, mask 40. XOR with
            // the same mask again restores the character.
            switch (i % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 40;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public ReadableByteChannel getChannel() {
        return new ReadableByteChannel() {
            // Each getChannel call fetches its own channel from the data when the wrapper is
            // created.
            final ReadableByteChannel delegate = body.getReadableByteChannel();

            @Override
            public int read(ByteBuffer dst) throws IOException {
                return delegate.read(dst);
            }

            @Override
            public void close() {
                // The delegate is left open here, and release goes through the message instead.
                message.closeBody(ReadableBodyImpl.this);
            }

            @Override
            public boolean isOpen() {
                return delegate.isOpen();
            }
        };
    }

    @Override
    public InputStream getInputStream() {
        if (null == bodyInputStream) {
            bodyInputStream = new InputStream() {
                private final ReadableByteChannel channel = getChannel();
                private final byte[] singleByteBuffer = new byte[1];

                @Override
                public int read() throws IOException {
                    // Reuses the one-byte array, and the -1 end-of-data result passes straight
                    // through.
                    if (this.read(singleByteBuffer, 0, 1) == -1) {
                        return -1;
                    }
                    // The mask returns byte 0xFF as 255, not as -1, which callers would read as
                    // end of data.
                    return singleByteBuffer[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int offset, int length) throws IOException {
                    // Wrapping lets the channel fill b directly, from offset up to offset +
                    // length.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(b, offset, length);
                    return channel.read(byteBuffer);
                }

                @Override
                public void close() {
                    message.closeBody(ReadableBodyImpl.this);
                }
            };
        }
        return bodyInputStream;
    }
    @Override
    public long getSize() throws IOException {
        return body.getSize();
    }

    MessageDataIdentifier getIdentifier() {
        return body.getIdentifier();
    }

    /**
     * Called by the owning message, not by the channel or stream views.
     */
    void close() throws MessageException {
        try {
            body.close();
        } catch (MessageDataException e) {
            throw new MessageException(MESSAGES[0], e);
        }
    }

    @Override
    public String toString() {
        // Any string conversion of this object, including implicit concatenation, fails here.
        throw new UnsupportedOperationException(MESSAGES[1]);
    }
}
