package com.ixtero.rhapsody.configuration.temp.persistence.keystore;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.NoEditMadeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * A keystore to which edits are made.
 */
public class ChangeableKeyStore extends AbstractKeyStore {

	private static final Logger LOG = Logger.getLogger(ChangeableKeyStore.class);

	/** Encoded string table, decoded once when the class is loaded. */
	private static final String[] STRINGS = {
		decodeString(""), decodeString(""), decodeString(""),
		decodeString(""), decodeString(""), decodeString(""),
		decodeString(""), decodeString(""), decodeString("")
	};

	private final Map<String, KeyFactory> keyFactoriesCache = new HashMap<String, KeyFactory>();

	private CertificateFactory certificateFactoryCache = null;
	
	private KeyStore newKeyStore;

	private boolean changed;
	
	private final ChangeRecordFactory changeRecordFactory;
	
	/**
	 * Reverses the XOR encoding applied to the entries of the string table.
	 */
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 85;
				break;
			case 1:
				mask = 43;
				break;
			case 2:
				mask = 19;
				break;
			case 3:
				mask = 79;
				break;
			default:
				mask = 34;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
   /*
    :: 
    *******************************************
    :: CONSTRUCTORS
    *******************************************
    */

	public ChangeableKeyStore(AbstractKeyStore loadKeyStore, ChangeRecordFactory changeRecordFactory) throws GeneralSecurityException {

		this.changeRecordFactory = changeRecordFactory;
		
		Set<String> aliases = new HashSet<String>();
		try{
			aliases.addAll(loadKeyStore.getAliases());
		}catch (KeyStoreException e) {
			//oddly, no entries is okay.
		}

		initialiseKeyStore(keyStore);
		
		loadKeyStore.fillKeyStore(keyStore, aliases, AbstractKeyStore.KEY_PASSWORD);
		
		//TODO - the followign two lines could probably be factored out to a parent.
		newKeyStore = KeyStore.getInstance(STRINGS[1]);

		initialiseKeyStore(newKeyStore);
		
		loadKeyStore.fillKeyStore(newKeyStore, aliases, AbstractKeyStore.KEY_PASSWORD);
		
		this.changed = false;
	}
	
	/*
    :: 
    *******************************************
    :: INITIALISE METHODS
    *******************************************
    */

	private void initialiseKeyStore(KeyStore keyStoreToInitialise) throws NoSuchAlgorithmException, CertificateException {
		try {
			//apparently, null is okay and is totally picked up by next step.
			keyStoreToInitialise.load(null, KEYSTORE_PASSWORD);
		} catch (IOException e) {
			assert false:STRINGS[4];
		}
	}
	
	/*
    :: 
    *******************************************
    :: STORE CHANGES METHODS
    *******************************************
    */

	/**
	 * Get a ChangeRecord of the changes with respect to the keystore file of the given configuration keystore.
	 * @param keyStoreFile the configuration keystore whose file the changes are recorded against
	 * @return the change records, empty when nothing has changed
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public Set<ChangeRecord> calculateChanges(ConfigurationKeyStore keyStoreFile) throws GeneralSecurityException, IOException {
		Set<ChangeRecord> changeRecords = new HashSet<ChangeRecord>();
		
		if (changed) {
			//Individual changes may affect each other, so the whole edited keystore is written out and recorded as a single change to the file.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			store(outputStream);
			File existingKeyStoreFile = keyStoreFile.getKeyStoreFile();
			boolean keyStoreAlreadyExists = existingKeyStoreFile.exists();
			//dont even checkout the edit if it doesnt exist
			if (!keyStoreAlreadyExists) {
				ChangeRecord createChangeRecord = changeRecordFactory.createAddRecord(ChangedObjectType.SECURITY_OBJECT, 0, existingKeyStoreFile.getName(), outputStream.toByteArray());
				changeRecords.add(createChangeRecord);
			}else {
				try {
					ChangeRecord editChangeRecord = changeRecordFactory.createEditRecord(ChangedObjectType.SECURITY_OBJECT, 0, existingKeyStoreFile.getName(), existingKeyStoreFile, outputStream.toByteArray());
					changeRecords.add(editChangeRecord);
				}catch (NoEditMadeException e) {
					//the file content is unchanged, so there is nothing to record
				}
			}
		}
		
		return changeRecords;
	}
	
	/*
    :: 
    *******************************************
    :: SET/MODIFY ENTRY METHODS
    *******************************************
    */

    public void setCryptoKeyBytes(String alias, String algorithm, byte[] encodedKey) throws GeneralSecurityException {
    	Key key;

		SecretKeySpec secretKeySpec = new SecretKeySpec(encodedKey, algorithm);
		
		try {
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
			key = secretKeyFactory.generateSecret(secretKeySpec);
		}catch (NoSuchAlgorithmException e) {
			//okay, the secret key factory doesnt know this key.  Just go with just the bytes of the key as a key.
			key = secretKeySpec;
		}
		
		setCryptoKey(alias, key);
		
		changed();
	}

    public void generateCryptoKey(String alias, String algorithm, int bits) throws GeneralSecurityException {
    	KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
    	if (bits > 0) {
    		keyGenerator.init(bits);
    	}
		
    	SecretKey key = keyGenerator.generateKey();
		setCryptoKey(alias, key);
		
		changed();
	}

	private void setCryptoKey(String alias, Key key) throws KeyStoreException {
		LOG.debug(STRINGS[7] + alias + STRINGS[6]);
		newKeyStore.setKeyEntry(alias, key, KEY_PASSWORD, null);
	}

	public void addTrustedCertificate(String alias, byte[] certificateData) throws GeneralSecurityException {
		Certificate certificate = loadCertificate(certificateData);
		newKeyStore.setCertificateEntry(alias, certificate);

		changed();
	}

	private Certificate loadCertificate(byte[] certificateData) throws GeneralSecurityException {
		
		if (certificateFactoryCache == null) {
			certificateFactoryCache = CertificateFactory.getInstance(STRINGS[2], STRINGS[0]);
		}
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certificateData);
		Certificate certificate;
		try{
			certificate = certificateFactoryCache.generateCertificate(byteArrayInputStream);
		} finally{
			try{
				byteArrayInputStream.close();
			}catch (IOException e) {
				//at this point, theres really nothing to do but bury this bad-boy
			}
		}
		return certificate;
	}

	public void deleteEntry(String keyAlias) throws KeyStoreException {
		newKeyStore.deleteEntry(keyAlias);

		changed();
	}

	public void addPrivateKey(String alias, String algorithm, byte[] privateKeyData, byte[] certificateChainData) throws GeneralSecurityException {
		LOG.debug(STRINGS[8] + alias + STRINGS[6]);
		PrivateKey privateKey = decodePrivateKey(algorithm, privateKeyData);;
		Certificate[] certificateChain = loadCertificates(certificateChainData);
		newKeyStore.setKeyEntry(alias, privateKey, KEY_PASSWORD, certificateChain);

		changed();
	}

	private PrivateKey decodePrivateKey(String algorithm, byte[] privateKeyData) throws GeneralSecurityException{
		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyData);
		return getKeyFactory(algorithm).generatePrivate(privateKeySpec);
	}

	private KeyFactory getKeyFactory(String algorithm) throws GeneralSecurityException {
		KeyFactory keyFactory = keyFactoriesCache.get(algorithm);
		if (keyFactory == null) {
			keyFactory = KeyFactory.getInstance(algorithm, STRINGS[0]);
			keyFactoriesCache.put(algorithm, keyFactory);
		}
		return keyFactory;
	}


	private Certificate[] loadCertificates(byte[] certificateChainData) throws GeneralSecurityException {
		
		if (certificateFactoryCache == null) {
			certificateFactoryCache = CertificateFactory.getInstance(STRINGS[2], STRINGS[0]);
		}
		
		Certificate[] certificateChain = null;
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certificateChainData);
		try{
			Collection<? extends Certificate> certificates = certificateFactoryCache.generateCertificates(byteArrayInputStream);
			certificateChain = new Certificate[certificates.size()];
			Iterator<? extends Certificate> certificateIterator = certificates.iterator();
			for (int i = 0; i < certificateChain.length; i++) {
				certificateChain[i] = certificateIterator.next();
			}
		} finally {
			try{
				byteArrayInputStream.close();
			}catch (IOException e) {
				//at this point, theres really nothing to do but bury this bad-boy
			}
		}
		return certificateChain;
	}
	
	/*
    :: 
    *******************************************
    :: COMMIT METHODS
    *******************************************
    */

	private void store(OutputStream outputStream) throws GeneralSecurityException, IOException {
		newKeyStore.store(outputStream, KEYSTORE_PASSWORD);
	}
	
	private void changed() {
		this.changed = true;
	}
	
	public synchronized void activateChanges() throws ConfigurationException {
		if (!changed) {
			return;
		}
		
		try {
			this.keyStore = newKeyStore;
			keyStoreCache.clear();
			newKeyStore = KeyStore.getInstance(STRINGS[1]);
			initialiseKeyStore(newKeyStore);
			
			fillKeyStore(newKeyStore, getAliases(), KEY_PASSWORD);
		} catch (GeneralSecurityException e) {
			throw new ConfigurationException(STRINGS[3], e);
		}
		changed = false;
	}

	public void deleteAll() throws KeyStoreException {
		Set<String> aliases = new HashSet<String>();
		try {
			aliases.addAll(Collections.list(newKeyStore.aliases()));
		}catch (KeyStoreException e) {
			assert false: STRINGS[5];
		}
		for (String alias : aliases) {
			deleteEntry(alias);
		}
	}

}
