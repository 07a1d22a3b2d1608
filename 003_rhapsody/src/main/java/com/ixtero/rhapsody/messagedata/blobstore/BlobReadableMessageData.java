/*
 * Wraps a readable blob as message data. The constructor builds the identifier once from the given
 * id and the blob's location. The blob itself is handed out as the read channel, and size queries
 * go straight to it. An open flag, set at construction and cleared by close, stops the channel
 * being handed out after close and makes repeated close calls return without touching the blob.
 */
package com.ixtero.rhapsody.messagedata.blobstore;

import com.ixtero.rhapsody.blobstore.ReadableBlob;
import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.ReadableMessageData;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

final class BlobReadableMessageData implements ReadableMessageData {
    
    /**
     * Supplies the location used in the identifier and the size, and is also the channel returned
     * to readers.
     */
    private final ReadableBlob blob;
    
    private final MessageDataIdentifier identifier;
    
    /**
     * True from construction until the first call to close, whether or not closing the blob
     * succeeds.
     */
    private boolean isOpen;

    private static final String[] STRINGS = { decode(""), decode("") };

    BlobReadableMessageData(final int id, final ReadableBlob blob) {
        this.blob = blob;
        // Computed once, so getIdentifier returns this same instance on every call.
        this.identifier = new MessageDataIdentifier(id, this.blob.getLocation());
        this.isOpen = true;
    }

    /**
     * Strings are stored masked with a repeating five-value XOR key.
     */
    private static String decode(final String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The key position repeats every five characters, so index 7 uses the same mask as
            // index 2. Applying the same XOR twice gives back the input.
            switch (i % 5) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MessageDataIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadableByteChannel getReadableByteChannel() {
        if(!isOpen) {
            throw new IllegalStateException(STRINGS[0]);
        }
        
        // The caller reads straight from the blob, because no separate channel object is created.
        return blob;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize() throws IOException {
        return blob.getSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws MessageDataException {
        if(!isOpen) {
            return;
        }
        
        try {
            blob.close();
        } catch (IOException ioe) {
            throw new MessageDataException(STRINGS[1], ioe);
        } finally {
            // Cleared in finally, so a blob close that throws still marks this object closed, and
            // a later close returns at once instead of trying again.
            isOpen = false;
        }
    }

}
