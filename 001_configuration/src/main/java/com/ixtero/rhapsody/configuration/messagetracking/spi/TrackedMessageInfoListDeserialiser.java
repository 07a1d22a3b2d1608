/*
 * Turns tracked-message elements of a scheme XML document, read through a JXPath context, into
 * TrackedMessageConfiguration objects by overriding createConfigurationObject of
 * ElementListDeserialiser. For each element path, a required boolean attribute chooses between an
 * explicit and a base configuration. Nested list deserialisers then fill the tracked-message,
 * control-id and response-message lists, which are copied into the object only under the
 * conditions checked below. The string table that supplies the attribute and sub-element names is
 * built in the static initialiser, before any instance exists.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.ExplicitTrackedMessageConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.messagetracking.TrackedMessageConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

public class TrackedMessageInfoListDeserialiser extends ElementListDeserialiser<TrackedMessageConfiguration> {

    private static final String[] strings;
    static {
        // Index 0 is passed to the superclass constructor; indexes 1 to 5 are the attribute names
        // and sub-element paths read in createConfigurationObject.
        final String[] array = new String[6];
        array[0] = decode("");
        array[1] = decode("");
        array[2] = decode("");
        array[3] = decode("");
        array[4] = decode("");
        array[5] = decode("");
        strings = array;
    }

    /**
     * Decodes a string stored XOR-encoded with a repeating five value key.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, so key
            // 70 is used. Because XOR undoes itself, applying decode twice returns the input.
            switch (index % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the pooled instance, so equal decoded names share one String object.
        return new String(chars).intern();
    }

    public TrackedMessageInfoListDeserialiser(final JXPathContext context, final List<TrackedMessageConfiguration> objectList) {
        super(context, objectList, TrackedMessageInfoListDeserialiser.strings[0]);
    }

    @Override
    protected TrackedMessageConfiguration createConfigurationObject(final String path) throws SchemeSerializationException {

        // A true attribute value means a base configuration, so the flag is inverted to get
        // explicit.
        final boolean explicit = !getRequiredBooleanAttributeValue(path, TrackedMessageInfoListDeserialiser.strings[5]);

        final TrackedMessageConfiguration messageConfiguration = explicit ? new BaseExplicitTrackedMessageConfiguration() : new BaseTrackedMessageConfiguration();
        // Raw lists, filled in place by the sub-deserialisers below.
        final List trackedMessages = new ArrayList();
        final List controlIds = new ArrayList();
        final List responseMessages = new ArrayList();
        final boolean acceptAnyResponseMessage = getRequiredBooleanAttributeValue(path, TrackedMessageInfoListDeserialiser.strings[2]);

        // Read sub elements
        new MessageListDeserialiser(context, trackedMessages).deserializeElement(path + "" + TrackedMessageInfoListDeserialiser.strings[3]);
        // Control-id entries are read as fields, while tracked and response entries are read as
        // messages.
        new FieldListDeserialiser(context, controlIds).deserializeElement(path + "" + TrackedMessageInfoListDeserialiser.strings[4]);
        new MessageListDeserialiser(context, responseMessages).deserializeElement(path + "" + TrackedMessageInfoListDeserialiser.strings[1]);

        // Tracked messages are stored only on explicit configurations; for a base configuration,
        // any tracked messages read are not used. The cast relies on the explicit branch of the
        // earlier choice creating BaseExplicitTrackedMessageConfiguration.
        if (messageConfiguration instanceof ExplicitTrackedMessageConfiguration) {
            if (!trackedMessages.isEmpty()) {
                ((BaseExplicitTrackedMessageConfiguration) messageConfiguration).setTrackedMessages(trackedMessages);
            }
            // Empty lists are skipped, so the configuration keeps whatever it held before.
            if (!controlIds.isEmpty()) {
                messageConfiguration.setMessageControlIdFields(controlIds);
            }
        }
        else {
            if (!controlIds.isEmpty()) {
                messageConfiguration.setMessageControlIdFields(controlIds);
            }
        }

        messageConfiguration.setAcceptAnyResponseMessage(acceptAnyResponseMessage);
        // Response messages are applied only when acceptAnyResponseMessage is false; for example,
        // with the flag true and three response messages read, the list is discarded.
        if (!acceptAnyResponseMessage && !responseMessages.isEmpty()) {
            messageConfiguration.setValidResponseMessages(responseMessages);
        }

        return messageConfiguration;
    }
}
