package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

/**
 * Signs the state of the workspace's files with the workspace's private key, so that changes made to them
 * behind the configuration's back are found on the next load.
 * <p>
 * RSA signatures (PKCS#1 v1.5) are deterministic, so a signature is verified by signing the current state again
 * and comparing.
 */
final class WorkspaceSigner {

    enum SignType {
        /** the relative path and the last-modified time of every file */
        LAST_MODIFIED_FILE
    }

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final File[] files;
    private final File directory;
    private final PrivateKey key;

    WorkspaceSigner(final File[] files, final File directory, final PrivateKey key) {
        this.files = files;
        this.directory = directory;
        this.key = key;
    }

    void writeSignature(final OutputStream out, final SignType type) throws IOException, SignatureGenerationException {
        out.write(sign());
    }

    void verify(final InputStream in, final SignType type) throws SignatureGenerationException {
        final byte[] signature;
        try {
            signature = in.readAllBytes();
        }
        catch (final IOException e) {
            throw new SignatureGenerationException("The workspace signature cannot be read", e);
        }
        if (!MessageDigest.isEqual(signature, sign())) {
            throw new SignatureGenerationException("The workspace has changed since it was signed");
        }
    }

    private byte[] sign() throws SignatureGenerationException {
        final ByteArrayOutputStream state = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(state);
        try {
            for (final File file : files) {
                writeState(out, file);
            }
            out.close();
            final Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(key);
            signature.update(state.toByteArray());
            return signature.sign();
        }
        catch (final IOException | GeneralSecurityException e) {
            throw new SignatureGenerationException("The workspace cannot be signed", e);
        }
    }

    private void writeState(final DataOutputStream out, final File file) throws IOException {
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            Arrays.sort(children);
            for (final File child : children) {
                writeState(out, child);
            }
        }
        else if (file.exists()) {
            out.writeUTF(directory.toPath().relativize(file.toPath()).toString());
            out.writeLong(file.lastModified());
        }
    }
}
