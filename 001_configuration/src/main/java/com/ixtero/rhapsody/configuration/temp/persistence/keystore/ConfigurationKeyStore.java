package com.ixtero.rhapsody.configuration.temp.persistence.keystore;

import com.ixtero.rhapsody.configuration.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * A keystore loaded up from configuration.
 */
public class ConfigurationKeyStore extends AbstractKeyStore {

	private static final Logger LOG = Logger.getLogger(ConfigurationKeyStore.class);

	private static final String KEY_STORE_NAME = decodeString("");

	/** Encoded string table, decoded once when the class is loaded. */
	private static final String[] STRINGS = {
		decodeString(""), decodeString(""), decodeString(""),
		decodeString(""), decodeString(""), decodeString(""),
		decodeString(""), decodeString(""), decodeString("")
	};
	
	private final File keyStoreFile;
	
	/**
	 * Reverses the XOR encoding applied to the encoded strings of this class.
	 */
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 65;
				break;
			case 1:
				mask = 58;
				break;
			case 2:
				mask = 74;
				break;
			case 3:
				mask = 11;
				break;
			default:
				mask = 89;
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

	public ConfigurationKeyStore(File configurationHome) {
		keyStoreFile = new File(configurationHome, KEY_STORE_NAME);
	}
	
   /*
    :: 
    *******************************************
    :: LOADING METHODS
    *******************************************
    */

	public void load() throws ConfigurationException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(STRINGS[5] + keyStoreFile.getAbsolutePath() + STRINGS[8]);
		}
		InputStream fromThisKeyStoreFile = null;
		if (keyStoreFile.exists()) {
			try {
				fromThisKeyStoreFile = new FileInputStream(keyStoreFile);
			} catch (IOException e) {
				//although the test above is not thread-safe, you really shouldnt have a program deleting the keystore while this is running.  We can blow this off.
				LOG.info(STRINGS[4], e);
			}
		}
		try {
			keyStore.load(fromThisKeyStoreFile, KEYSTORE_PASSWORD);
			LOG.debug(STRINGS[6]);
			for (Enumeration<String> aliasEnum = keyStore.aliases(); aliasEnum.hasMoreElements();) {
				final String alias = aliasEnum.nextElement();
				LOG.debug(STRINGS[2] + alias + "");
			}
			LOG.debug(STRINGS[7]);
		} catch (GeneralSecurityException e) {
			throw new ConfigurationException(STRINGS[1], e);
		} catch (IOException e) {
			throw new ConfigurationException(STRINGS[3], e);
		} finally {
			if (fromThisKeyStoreFile != null) {
				try {
					fromThisKeyStoreFile.close();
				} catch (IOException e) {
					//dont worry, this isnt critical
					LOG.warn(STRINGS[0], e);
				}
			}
		}
	}	

	File getKeyStoreFile() {
		return keyStoreFile;
	}
}
