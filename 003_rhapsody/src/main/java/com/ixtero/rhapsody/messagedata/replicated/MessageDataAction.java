package com.ixtero.rhapsody.messagedata.replicated;

import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.replication.Action;

import java.nio.ByteBuffer;

/**
 * An action that is performed for a replicated message store.
 */
abstract class MessageDataAction implements Action<ReplicatedMessageDataStore> {

    // ordinal, target and data identifier
    static final int SERIALISED_ACTION_HEADER_SIZE = 14;
    
    /**
     * The message data identifier.
     */
    protected final MessageDataIdentifier identifier;
    
    /**
     * The target of the action.
     */
    protected final ActionTarget target;
    
    /**
     * Constructs a new {@code MessageDataAction} for the specified data identifier
     * and action target.
     * @param identifier the data identifier
     * @param target the action target
     */
    MessageDataAction(MessageDataIdentifier identifier, ActionTarget target) {
        this.identifier = identifier;
        this.target = target;
    }
    
    /**
     * {@inheritDoc}}
     */
    public boolean waitForPeers() {
        return true;
    }
    
    /**
     * {@inheritDoc}}
     */
    public boolean loopback() {
        return false;
    }
    
    /**
     * Returns the ordinal value to write at the start of the buffer.
     * @return the data written at the start of the buffer
     */
    protected abstract byte getOrdinal();
    
    /**
     * Prepares the buffer allowing subclasses to override or vary the actual
     * buffer size.
     * @return a prepared buffer
     */
    protected ByteBuffer allocateBuffer() {
        return ByteBuffer.allocate(SERIALISED_ACTION_HEADER_SIZE);
    }

    /**
     * {@inheritDoc}
     */
    public ByteBuffer serialise() {
        ByteBuffer buffer = allocateBuffer();
        buffer.put(getOrdinal()); // ordinal of this action
        buffer.put((byte) target.ordinal()); // ordinal of the target
        buffer.put(identifier.getBytes()); // data identifier
        return buffer;
    }
}
