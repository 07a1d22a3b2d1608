/*
 * Checks that a workspace signature over a store directory and a revision file verifies while
 * nothing has changed, and fails once a signed file changes. The signer is built with both paths,
 * the workspace root and a freshly generated RSA private key. Writing and verifying use the same
 * signer and the same sign type.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkspaceSignerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptsAnUntouchedWorkspaceAndRefusesAChangedOne() throws Exception {
        final File workspace = folder.getRoot();
        final File store = new File(workspace, "store");
        // The one file in the store, whose content and modification time are changed after
        // signing.
        final File file = new File(store, "1/1.properties");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        final File revision = new File(workspace, "revision");
        Files.write(revision.toPath(), new byte[] { '0' });
        final WorkspaceSigner signer = new WorkspaceSigner(new File[] { store, revision }, workspace,
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());

        // Kept in memory so the same signature bytes can be read back twice through fresh streams.
        final ByteArrayOutputStream signature = new ByteArrayOutputStream();
        signer.writeSignature(signature, WorkspaceSigner.SignType.LAST_MODIFIED_FILE);
        // An untouched workspace verifies without throwing.
        signer.verify(new ByteArrayInputStream(signature.toByteArray()), WorkspaceSigner.SignType.LAST_MODIFIED_FILE);

        Files.write(file.toPath(), new byte[] { 2 });
        // The modification time moves forward ten seconds along with the new content, so the file
        // differs from the signed state in both time and bytes.
        file.setLastModified(file.lastModified() + 10000);
        try {
            signer.verify(new ByteArrayInputStream(signature.toByteArray()), WorkspaceSigner.SignType.LAST_MODIFIED_FILE);
            fail("a changed file must break the signature");
        }
        catch (final SignatureGenerationException expected) {
        }
    }
}
