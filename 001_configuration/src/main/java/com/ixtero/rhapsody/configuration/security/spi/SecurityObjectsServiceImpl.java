/*
 * Serves keys, certificates and key stores by forwarding each lookup to the key store of a
 * repository taken from an injected configuration service. setConfigurationService must run before
 * any lookup, since every getter dereferences the repository field.
 */
package com.ixtero.rhapsody.configuration.security.spi;

import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.security.SecurityObjectsService;
import com.ixtero.rhapsody.configuration.temp.persistence.ConfigurationService;
import com.ixtero.rhapsody.security.CertificateNotFoundException;
import com.ixtero.rhapsody.security.KeyNotFoundException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Set;

/**
 * Provides SPI for accessing key stores and keys stored within.
 * 
 */
public class SecurityObjectsServiceImpl implements SecurityObjectsService {

    /**
     * Null until setConfigurationService runs and again after unsetConfigurationService, when any
     * lookup would throw NullPointerException.
     */
    private Repository repository;

    /**
     * Setter for persistence service
     * 
     * @param configurationService
     *            the persistence service
     */
    protected void setConfigurationService( final ConfigurationService configurationService ) {
        // The repository is read once here, so later lookups use this instance rather than asking
        // the service again.
        this.repository = configurationService.getRepository();
    }

    /**
     * Removes the given persistence service
     * 
     * @param configurationService
     *            the persistence service
     */
    protected void unsetConfigurationService( final ConfigurationService configurationService ) {
        this.repository = null;
    }

    /** {@inheritDoc} */
    @Override
    public Certificate getCertificate( final String alias ) throws CertificateNotFoundException, GeneralSecurityException {
        // Fetches the repository's key store on every call instead of keeping a reference to it.
        return repository.getKeyStore().getCertificate( alias );
    }

    /** {@inheritDoc} */
    @Override
    public Key getKey( final String alias ) throws KeyNotFoundException, GeneralSecurityException {
        return repository.getKeyStore().getKey( alias );
    }

    /** {@inheritDoc} */
    @Override
    public KeyStore getKeyStore( final Set< String > alias, final char[] storePassword ) throws IOException, GeneralSecurityException {
        // Passes the alias set and password through unchanged.
        return repository.getKeyStore().getKeyStore( alias, storePassword );
    }

}
