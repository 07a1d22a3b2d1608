package com.ixtero.rhapsody.security.internal;

/**
 * Encrypts the passwords and variables that the configuration keeps.
 */
public interface Encryptor {

	String encrypt(String clearText) throws EncryptorException;

	String decrypt(String cipherText) throws EncryptorException;

	/** Whether the text is this encryptor's output. */
	boolean isEncrypted(String text);

}
