/*
 * Wraps one KeyStore of type KEYSTORE_TYPE, created by the constructor, and reads certificates,
 * keys and certificate chains from it, always opening key entries with KEY_PASSWORD. Lookups that
 * find nothing fail with messages assembled from the decoded strings table. getKeyStore builds
 * smaller keystores holding only a chosen set of aliases by copying entries through fillKeyStore,
 * and caches each one by that set. The keyStore field must hold loaded entries before any lookup,
 * because KeyStore methods throw KeyStoreException on a store that was never loaded.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.keystore;

import com.ixtero.rhapsody.security.CertificateNotFoundException;
import com.ixtero.rhapsody.security.KeyNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * AbstractKeyStore.java - Abstract keystore class.  Provides methods allowing
 * applications to store and retrieve data from a keystore.
 */
public abstract class AbstractKeyStore {

  private static final String[] strings;

  /**
   * Password passed to load for every keystore built by getKeyStore.
   */
  static final char[] KEYSTORE_PASSWORD;

  /**
   * Password used to read every key entry from keyStore.
   */
  static final char[] KEY_PASSWORD;

  static {
    final String[] s = new String[6];

    // Decode the string table and the passwords
    s[0] = decode("");
    s[1] = decode("");
    s[2] = decode("");
    s[3] = decode("");
    s[4] = decode("");
    s[5] = decode("");
    strings = s;
    KEYSTORE_PASSWORD = decode("").toCharArray();
    KEY_PASSWORD = decode("").toCharArray();
  }

  protected static final String KEYSTORE_TYPE = "";
  protected KeyStore keyStore;
  /**
   * Keyed by set contents, so equal alias sets share one store; the keystore password is not part
   * of the key, so a later call with another password gets the store built first, and a set
   * mutated after use as a key no longer matches.
   */
  protected final Map<Set<String>, KeyStore> keyStoreCache = new HashMap<Set<String>, KeyStore>();

  public AbstractKeyStore() {
    try {
      keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
    } catch (KeyStoreException ke) {
      // The failure only surfaces when assertions are enabled; otherwise keyStore stays null.
      assert false : strings[5] + ke.getMessage();
    }
  }

  public Certificate getCertificate(String certificateName) throws GeneralSecurityException, CertificateNotFoundException {
    Certificate certificate = keyStore.getCertificate(certificateName);
    if (null == certificate) {
      // The message is strings[4], the name, then strings[2].
      throw new CertificateNotFoundException(strings[4] + certificateName + strings[2]);
    }
    return certificate;
  }

  public Key getKey(String keyName) throws GeneralSecurityException, KeyNotFoundException {
    Key key = keyStore.getKey(keyName, KEY_PASSWORD);
    if (null == key) {
      throw new KeyNotFoundException(strings[3] + keyName + strings[2]);
    }
    return key;
  }

  public synchronized KeyStore getKeyStore(Set<String> namespace, char[] keystorePassword) throws IOException, GeneralSecurityException {
    KeyStore ret = keyStoreCache.get(namespace);
    if (ret == null) {
      ret = KeyStore.getInstance(KEYSTORE_TYPE);
      // Loading from a null stream creates an empty keystore to copy into.
      ret.load(null, KEYSTORE_PASSWORD);
      fillKeyStore(ret, namespace, keystorePassword);
      keyStoreCache.put(namespace, ret);
    }

    return ret;
  }

  protected void fillKeyStore(KeyStore target, Set<String> aliases, char[] keyPassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    for (String alias : aliases) {
      // An alias missing from keyStore passes neither check and is skipped without error.
      if (keyStore.isCertificateEntry(alias)) {
        target.setCertificateEntry(alias, keyStore.getCertificate(alias));
      }
      if (keyStore.isKeyEntry(alias)) {
        // The key is read with KEY_PASSWORD but stored in the target under the caller's
        // keyPassword, together with its certificate chain.
        target.setKeyEntry(alias, keyStore.getKey(alias, KEY_PASSWORD), keyPassword, keyStore.getCertificateChain(alias));
      }
    }
  }

  public Set<String> listCryptoKeys() throws GeneralSecurityException {
    Set<String> ret = new HashSet<String>();

    Enumeration<String> e = keyStore.aliases();
    while (e.hasMoreElements()) {
      String alias = e.nextElement();
      if (keyStore.isKeyEntry(alias)) {
        Key key = keyStore.getKey(alias, KEY_PASSWORD);
        if (key instanceof SecretKey) {
          // Each entry is the alias and algorithm joined by a newline, for example "k1\nAES".
          ret.add(alias + "\n" + key.getAlgorithm());
        }
      }
    }
    return (ret);
  }

  public byte[] getCryptoKeyBytes(String alias) throws GeneralSecurityException {
    // Reads the key directly, without getKey's not-found check.
    return keyStore.getKey(alias, KEY_PASSWORD).getEncoded();
  }

  public synchronized Set<String> listTrustedCertificates() throws GeneralSecurityException {
    Set<String> ret = new HashSet<String>();

    Enumeration<String> e = keyStore.aliases();
    while (e.hasMoreElements()) {
      String alias = e.nextElement();
      if (keyStore.isCertificateEntry(alias)) {
        ret.add(alias);
      }
    }
    return (ret);
  }

  public byte[] getTrustedCertificate(String alias) throws GeneralSecurityException, CertificateNotFoundException {
    return getCertificate(alias).getEncoded();
  }

  public byte[] getCertChain(String alias) throws GeneralSecurityException, IOException {
    Certificate[] certs = keyStore.getCertificateChain(alias);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    // Layout is a 4-byte big-endian count followed by each certificate's encoding back to back,
    // with no per-certificate length; a two-certificate chain gives the int 2 and then both
    // encodings.
    dos.writeInt(certs.length);
    for (Certificate cert : certs) {
      dos.write(cert.getEncoded());
    }
    dos.close();
    return (bos.toByteArray());
  }

  public byte[] getCertFromCertChain(String alias, int idx) throws GeneralSecurityException {
    Certificate[] certs = keyStore.getCertificateChain(alias);

    // For a chain of length 3, only indexes 0 to 2 pass; an index of 3 or -1 throws.
    if (idx < 0 || idx >= certs.length) {
      throw new GeneralSecurityException(idx + strings[1] + certs.length + strings[0]);
    }
    return (certs[idx].getEncoded());
  }

  public byte[] getPrivateKey(String alias) throws GeneralSecurityException, KeyNotFoundException {
    // Returns the encoding of whatever key the alias holds, secret or private.
    return getKey(alias).getEncoded();
  }

  public Set<String> listPrivateKeys() throws GeneralSecurityException {
    Set<String> ret = new HashSet<String>();

    Enumeration<String> e = keyStore.aliases();
    while (e.hasMoreElements()) {
      String alias = e.nextElement();
      if (keyStore.isKeyEntry(alias)) {
        Key key = keyStore.getKey(alias, KEY_PASSWORD);
        if (key instanceof PrivateKey) {
          // Only private keys are listed, in the same alias-newline-algorithm form as
          // listCryptoKeys.
          ret.add(alias + "\n" + key.getAlgorithm());
        }
      }
    }
    return (ret);
  }

  public Set<String> getAliases() throws KeyStoreException {
    Set<String> aliasSet = new HashSet<String>();
    Enumeration<String> aliases = keyStore.aliases();
    while (aliases.hasMoreElements()) {
      // The aliases are copied into a new set, so callers can change it without affecting
      // keyStore.
      aliasSet.add(aliases.nextElement());
    }
    return aliasSet;
  }

  // Single characters are masked first, then every character is XORed with a cycling five-part key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char) (chars[0] ^ 0x13);
    }
    for (int i = 0; i < chars.length; i++) {
      int k;
      switch (i % 5) {
        case 0:
          k = 125;
          break;
        case 1:
          k = 38;
          break;
        case 2:
          k = 5;
          break;
        case 3:
          k = 72;
          break;
        default:
          k = 19;
          break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    return new String(chars).intern();
  }
}
