/*
 * Extends the ConfigurationService and VersionedConfigurationWatcher contracts with loading,
 * adding and removing configuration watchers, and activating a numbered revision. An
 * implementation therefore plays both roles at once, and revision activation reports failure as
 * ConfigurationPersistenceException.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.ConfigurationWatcher;
import com.ixtero.rhapsody.configuration.persistence.ConfigurationPersistenceException;
import com.ixtero.rhapsody.configuration.persistence.VersionedConfigurationWatcher;
import com.ixtero.rhapsody.configuration.temp.persistence.ConfigurationService;

public interface InternalConfigurationService extends ConfigurationService, VersionedConfigurationWatcher {

    public void load() throws ConfigurationException, ConfigurationPersistenceException;

    public void addWatcher(ConfigurationWatcher watcher);

    public void removeWatcher(ConfigurationWatcher watcher);

    void activateRevision(int rev) throws ConfigurationPersistenceException;

}
