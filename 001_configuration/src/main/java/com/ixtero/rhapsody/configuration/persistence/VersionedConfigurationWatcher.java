package com.ixtero.rhapsody.configuration.persistence;

/**
 * Watches the configuration as it moves from one revision to the next.
 */
public interface VersionedConfigurationWatcher {
}
