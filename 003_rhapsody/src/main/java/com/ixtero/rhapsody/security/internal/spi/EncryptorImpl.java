package com.ixtero.rhapsody.security.internal.spi;

import com.ixtero.rhapsody.security.internal.Encryptor;
import com.ixtero.rhapsody.security.internal.EncryptorException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the configuration's passwords and variables with AES in GCM mode under the engine's password key. Its
 * output is the Base64 text of a random IV followed by the authenticated cipher text, so text that it did not make
 * fails to decrypt: {@link #isEncrypted(String)} is true for its own output only.
 * <p>
 * The configuration gets the encryptor statically, before any service exists, through {@link #getInstance()}. The
 * engine's start first calls {@link #useKeyFile(File)}, which reads the key from a file under the data directory, or
 * makes a key and writes it there, so that what was encrypted can be read after a restart. Without that call (outside
 * the engine) the instance has a key of its own that lasts as long as the process.
 */
public class EncryptorImpl implements Encryptor {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int KEY_BITS = 128;
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;

	private static EncryptorImpl instance;

	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	EncryptorImpl(final SecretKey key) {

		this.key = key;

	}

	public static synchronized Encryptor getInstance() {

		if (instance == null) {
			instance = new EncryptorImpl(newKey());
		}
		return instance;

	}

	/** Makes the instance use the key in the file, making the key and the file first if there is none. */
	public static synchronized void useKeyFile(final File keyFile) throws IOException {

		final SecretKey key;
		if (keyFile.exists()) {
			key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), ALGORITHM);
		} else {
			key = newKey();
			keyFile.getParentFile().mkdirs();
			Files.write(keyFile.toPath(), key.getEncoded());
		}
		instance = new EncryptorImpl(key);

	}

	private static SecretKey newKey() {

		try {
			final KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			generator.init(KEY_BITS);
			return generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}

	}

	@Override
	public String encrypt(final String clearText) throws EncryptorException {

		final byte[] iv = new byte[IV_BYTES];
		random.nextBytes(iv);
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			final byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new EncryptorException("Cannot encrypt: " + e.getMessage(), e);
		}

	}

	@Override
	public String decrypt(final String cipherText) throws EncryptorException {

		final byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(cipherText);
		} catch (IllegalArgumentException e) {
			throw new EncryptorException("Not encrypted text", e);
		}
		if (bytes.length < IV_BYTES + TAG_BITS / 8) {
			throw new EncryptorException("Not encrypted text");
		}
		try {
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
			return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new EncryptorException("Cannot decrypt: " + e.getMessage(), e);
		}

	}

	@Override
	public boolean isEncrypted(final String text) {

		try {
			decrypt(text);
			return true;
		} catch (EncryptorException e) {
			return false;
		}

	}

}
