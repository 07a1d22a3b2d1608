/*
 * Creates a new meta or body part when run against a replicated store. It asks the store's
 * delegate for a fresh writable and records it in the matching open-transaction map of that store,
 * keyed by this action's identifier. A later action can then look up the writable by that
 * identifier. Targets other than META and BODY do nothing. A creation failure is rethrown wrapped
 * in InvocationTargetException. The ordinal returned for serialisation is fixed from
 * ActionType.CREATE_MESSAGE_DATA.
 */
package com.ixtero.rhapsody.messagedata.replicated;

import com.ixtero.rhapsody.messagedata.MessageDataCreationException;
import com.ixtero.rhapsody.messagedata.MessageDataIdentifier;
import com.ixtero.rhapsody.messagedata.WritableMessageData;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * An action to create a meta part or body part of a message.
 */
final class CreateMessageDataAction extends MessageDataAction {

    private static final long serialVersionUID = 8463089457012875856L;

    private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

    private static final Logger LOG = Logger.getLogger(CreateMessageDataAction.class);
    
    /**
     * Narrowed to a byte once at class load. Serialisation writes it as the first byte of the
     * action header, so it only fits if the enum has at most 128 constants.
     */
    private static final byte ACTION_TYPE_ORDINAL = (byte) ActionType.CREATE_MESSAGE_DATA.ordinal();
    
    /**
     * Constructs a new {@code CreateMessageDataAction} for the specified data identifier
     * and action target.
     * @param identifier the identifier of the message data to create
     * @param target the action target
     */
    CreateMessageDataAction(MessageDataIdentifier identifier, ActionTarget target) {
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
                    mask = 90;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 53;
                    break;
                default:
                    mask = 123;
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
        try {
            // Declared outside the switch so both cases can assign it. It is only read within the
            // case that assigned it.
            WritableMessageData<?> writable;
            switch(target) {
                case META:
                    // The delegate picks its own identifier for the new data, which can differ
                    // from the identifier carried by this action.
                    writable = store.delegate.createMetaData();
                    // Map.put replaces any writable already held under the same identifier.
                    store.openMetaTransactions.put(identifier, writable);
                    if(LOG.isDebugEnabled()) {
                        // Logs the delegate's identifier next to the action's identifier so the
                        // two can be matched. The debug guard skips building the string when debug
                        // logging is off.
                        LOG.debug(STRINGS[0] + writable.getIdentifier() + 
                                STRINGS[2] + identifier + STRINGS[3]);
                    }
                    break;
                case BODY:
                    writable = store.delegate.createBodyData();
                    store.openBodyTransactions.put(identifier, writable);
                    if(LOG.isDebugEnabled()) {
                        LOG.debug(STRINGS[1] + writable.getIdentifier() +
                                STRINGS[2] + identifier + STRINGS[3]);
                    }
                    break;
                // Any other target leaves both maps unchanged and creates nothing.
                default:
                    // no action required
            }
        } catch (MessageDataCreationException e) {
            // Wrapping gives callers of execute a single checked exception type, with the creation
            // failure kept as its cause.
            throw new InvocationTargetException(e);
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
