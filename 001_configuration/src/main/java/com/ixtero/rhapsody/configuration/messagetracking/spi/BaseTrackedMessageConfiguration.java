package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.TrackedMessageConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Base implementation of the configuration model for the tracked message.
 */
public class BaseTrackedMessageConfiguration implements TrackedMessageConfiguration {

    /**
     * The set of message control id fields.
     */
    private List<String> messageControlIdFields = Collections.emptyList();

    /**
     * Flag to indicate that we should accept all responses.
     */
    private boolean acceptAnyResponseMessage;

    /**
     * The list of valid response message configurations.
     */
    private List<String> responseMessages = Collections.emptyList();

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMessageControlIdFields(List<String> value) {
        if (value == null) {
            messageControlIdFields = Collections.emptyList();
            return;
        }

        messageControlIdFields = Collections.unmodifiableList(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getMessageControlIdFields() {
        return messageControlIdFields;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAcceptAnyResponseMessage(boolean value) {
        acceptAnyResponseMessage = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAcceptAnyResponseMessage() {
        return acceptAnyResponseMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValidResponseMessages(List<String> value) {
        if (value == null) {
            responseMessages = Collections.emptyList();
            return;
        }

        responseMessages = Collections.unmodifiableList(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getValidResponseMessages() {
        return responseMessages;
    }
}
