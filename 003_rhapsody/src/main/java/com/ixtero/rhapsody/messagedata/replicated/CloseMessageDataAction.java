package com.ixtero.rhapsody.messagedata.replicated;

import com.ixtero.rhapsody.messagedata.MessageDataException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.WritableMessageData;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openrdf.sesame.sailimpl.nativerdf.btree.BTree;
import org.openrdf.util.ByteArrayUtil;

/**
 * An action to close an open meta part or body part of a message.
 */
final class CloseMessageDataAction extends MessageDataAction {

    private static final long serialVersionUID = -5566867594100927793L;

    private static final String[] STRINGS = { decode(""), decode(""), decode("") };

    private static final Logger LOG = Logger.getLogger(CloseMessageDataAction.class);
    
    private static final byte ACTION_TYPE_ORDINAL = (byte) ActionType.CLOSE_MESSAGE_DATA.ordinal();
    
    /**
     * Constructs a new {@code CloseMessageDataAction} for the specified data identifier
     * and action target.
     * @param identifier the identifier of the message data to close
     * @param target the action target
     */
    CloseMessageDataAction(MessageDataIdentifier identifier, ActionTarget target) {
        super(identifier, target);
    }

    /**
     * Strings are stored masked with a repeating five-value XOR key.
     */
    private static String decode(final String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 71;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /**
     * {@inheritDoc}}
     */
    @Override
    public void execute(ReplicatedMessageDataStore store) throws InvocationTargetException {
        switch(target) {
            case META:
                doExecute(store.openMetaTransactions, store.metaExternalIdLUT);
                break;
            case BODY:
                doExecute(store.openBodyTransactions, store.bodyExternalIdLUT);
                break;
            default:
                // no action required
        }
    }
    
    /**
     * Closes the specified part of the message for the specified storage identifier.
     * @param messageTxs the map of open transaction
     * @param dataLUT the lookup table to register the message details with
     * @throws InvocationTargetException if closing the message data or updating
     *      the lookup table fails.
     */
    private void doExecute(Map<MessageDataIdentifier, WritableMessageData<?>> messageTxs, BTree dataLUT) throws InvocationTargetException {
        WritableMessageData<?> writable = messageTxs.remove(identifier);
        if(writable == null) {
            LOG.error(STRINGS[0]);
        } else {
            try {
                writable.close();
                
                final byte[] refBytes = new byte[ReplicatedMessageDataStore.GLOBAL_ID_INDEX_RECORD_SIZE];
                ByteArrayUtil.put(identifier.getBytes(), refBytes, 0);
                ByteArrayUtil.putLong(writable.getIdentifier().getMessageId(), refBytes, ReplicatedMessageDataStore.GLOBAL_ID_INDEX_KEY_SIZE);
                
                dataLUT.insert(refBytes);
                dataLUT.sync();
                
                if(LOG.isDebugEnabled()) {
                    LOG.debug(STRINGS[2] + writable.getIdentifier() + STRINGS[1]);
                }
            } catch (MessageDataException e) {
                throw new InvocationTargetException(e);
            } catch (IOException e) {
                throw new InvocationTargetException(e);
            }
        }
    }
    
    /**
     * {@inheritDoc}}
     */
    @Override
    protected byte getOrdinal() {
        return ACTION_TYPE_ORDINAL;
    }
}
