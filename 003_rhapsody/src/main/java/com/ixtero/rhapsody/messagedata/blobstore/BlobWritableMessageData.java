/*
 * Wraps a writable blob as message data tied to the blob message data store. The identifier is
 * built once at construction from the given id and the blob's location, and the blob itself is
 * returned as the write channel. The channel can only be fetched while an open flag is set. Close
 * clears the flag even if closing the blob fails, so a second close is a no-op.
 */
package com.ixtero.rhapsody.messagedata.blobstore;

import com.ixtero.rhapsody.blobstore.WritableBlob;
import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.WritableMessageData;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

final class BlobWritableMessageData implements WritableMessageData<BlobMessageDataStore> {
    
    /**
     * Provides the location for the identifier and is also the channel that writers write into.
     */
    private final WritableBlob blob;
    
    private final MessageDataIdentifier identifier;
    
    /**
     * Set by the constructor and cleared only by close.
     */
    private boolean isOpen;

    private static final String[] STRINGS = { decode(""), decode("") };

    BlobWritableMessageData(final int id, final WritableBlob blob) {
        this.blob = blob;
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
            // Each character is XORed with the mask chosen by its index modulo five, so the key
            // cycles through its five values.
            switch (i % 5) {
                case 0:
                    mask = 66;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 120;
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
    public WritableByteChannel getWritableByteChannel() {
        if(!isOpen) {
            throw new IllegalStateException(STRINGS[0]);
        }
        
        // Writes go directly to the blob, so any buffering or durability comes from the blob
        // implementation.
        return blob;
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
            // Runs on both the success path and the exception path, so a failed close is never
            // retried by a later call.
            isOpen = false;
        }
    }

}
