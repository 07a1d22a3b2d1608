/*
 * Carries a revision number that can be replicated and, when executed against the configuration
 * service, activates that revision. serialise writes the number as one 4-byte DataOutputStream
 * int.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.persistence.ConfigurationPersistenceException;
import com.ixtero.rhapsody.replication.Action;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

public class ActivateRevisionAction implements Action<ConfigurationServiceImpl> {

    private static final long serialVersionUID = 6068153416971112892L;
    private final int revision;

    public ActivateRevisionAction(final int revision) {
        this.revision = revision;
    }

    @Override
    public void execute(final ConfigurationServiceImpl configurationService) throws InvocationTargetException {
        try {
            configurationService.activateRevision(revision);
        }
        catch (final ConfigurationPersistenceException e) {
            throw new InvocationTargetException(e);
        }
    }

    public boolean loopback() {
        return false;
    }

    /**
     * Writing to an in-memory stream is not expected to throw, hence the assert. DataOutputStream
     * writes big-endian, so revision 7 becomes the bytes 00 00 00 07.
     */
    public ByteBuffer serialise() {
        final ByteArrayOutputStream intermediateBuffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(intermediateBuffer);
        try {
            out.writeInt(revision);
            out.close();
        }
        catch (final IOException e) {
            assert false;
        }
        return ByteBuffer.wrap(intermediateBuffer.toByteArray());
    }

    public boolean waitForPeers() {
        return false;
    }
}
