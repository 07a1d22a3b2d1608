package com.ixtero.rhapsody.configuration.security;

import com.ixtero.rhapsody.security.CertificateNotFoundException;
import com.ixtero.rhapsody.security.KeyNotFoundException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Set;

/**
 * Provides a simple interface for accessing protected objects from the storage backend.
 * 
 */
public interface SecurityObjectsService {

    /**
     * Get a {@link KeyStore}
     * 
     * @param alias the aliases of the entries to include in the store
     * @param storePassword the password used to access the store
     * @return the key store
     * @throws IOException when the underlying i/o fails
     * @throws GeneralSecurityException if a security exception occurred
     */
    KeyStore getKeyStore( final Set< String > alias, final char[] storePassword ) throws IOException, GeneralSecurityException;

    /**
     * Get the {@link Key} identified by the alias argument
     * 
     * @param alias Identifer of the key to retrieve
     * @return the key
     * @throws KeyNotFoundException raised when no key could be located with the specified alias
     * @throws GeneralSecurityException if a security exception occurred
     */
    Key getKey( final String alias ) throws KeyNotFoundException, GeneralSecurityException;

    /**
     * Get the {@link Certificate} identified by the alias argument
     * 
     * @param alias Identifer of the certificate to retrieve
     * @return the certificate
     * @throws CertificateNotFoundException raised when no certificate could be located with the specified alias
     * @throws GeneralSecurityException if a security exception occurred
     */
    Certificate getCertificate( final String alias ) throws CertificateNotFoundException, GeneralSecurityException;

}
