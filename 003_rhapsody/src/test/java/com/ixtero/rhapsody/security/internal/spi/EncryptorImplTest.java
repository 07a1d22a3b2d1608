/*
 * Tests the AES encryptor: its output decrypts after the key file is read again, isEncrypted
 * accepts only its own output, and another key's output is refused. The tests share the static
 * instance, so getInstance returns whatever key the most recent useKeyFile set.
 */
package com.ixtero.rhapsody.security.internal.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixtero.rhapsody.security.internal.Encryptor;
import com.ixtero.rhapsody.security.internal.EncryptorException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptorImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void decryptsWhatItEncryptedAfterReadingTheKeyFileAgain() throws Exception {

		final File keyFile = new File(folder.getRoot(), "security/passwords.key");
		EncryptorImpl.useKeyFile(keyFile);
		final String encrypted = EncryptorImpl.getInstance().encrypt("s3cret");
		assertNotEquals("s3cret", encrypted);

		// The second call finds the file that the first call wrote and reads the same key from it.
		EncryptorImpl.useKeyFile(keyFile);
		assertEquals("s3cret", EncryptorImpl.getInstance().decrypt(encrypted));

	}

	@Test
	public void knowsItsOwnOutputOnly() throws Exception {

		final Encryptor encryptor = EncryptorImpl.getInstance();
		assertTrue(encryptor.isEncrypted(encryptor.encrypt("s3cret")));
		assertFalse(encryptor.isEncrypted("s3cret"));

	}

	@Test(expected = EncryptorException.class)
	public void refusesToDecryptAnotherKeysOutput() throws Exception {

		// The package-private constructor gives an encryptor with a fresh key, unrelated to the
		// shared instance.
		final String foreign = new EncryptorImpl(javax.crypto.KeyGenerator.getInstance("AES").generateKey()).encrypt("s3cret");
		EncryptorImpl.getInstance().decrypt(foreign);

	}

}
