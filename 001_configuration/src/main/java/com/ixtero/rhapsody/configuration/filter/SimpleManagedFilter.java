/*
 * Follows one filter through an edit cycle using two slots: futureConfig holds the pending admin
 * configuration, and config holds the runtime configuration made by the last commit. rebuild and
 * delete replace or clear the pending side. commit turns the pending configuration into the
 * runtime one by calling save, and rollback rebuilds the pending side from the runtime one. A null
 * config means the filter was never committed (isNew), and a null futureConfig means it is marked
 * for deletion (isDeleted). The ID is fixed at construction and also serves as the hash code.
 */
package com.ixtero.rhapsody.configuration.filter;

import com.ixtero.rhapsody.configuration.repository.Repository;

import org.apache.log4j.Logger;

public class SimpleManagedFilter
	implements ManagedFilter {

	private static final String[] strings = {
		decrypt(""),
		decrypt(""),
	};
	private final int id;
	private RuntimeFilterConfiguration config;
	private AdminFilterConfiguration futureConfig;
	private final Logger log;
	private boolean isConfigured = false;

	public SimpleManagedFilter(AdminFilterConfiguration filter) {
		id = filter.getID();
		futureConfig = filter;
		// The logger is named after the display name at construction and is not renamed when a
		// later rebuild changes that name.
		log = Logger.getLogger(filter.getDisplayName());
	}
	
	@Override
	public void rebuild(AdminFilterConfiguration argFilter) {
		boolean createFlag = RuntimeFilterConfiguration.FilterConfigurationState.stateFlag;

		if (!createFlag && argFilter != null && argFilter.getID() != id) {
			throw new IllegalArgumentException(strings[1]);
		}
		// A null argument is stored as well, which puts the filter in the deleted state, the same
		// as delete().
		futureConfig = argFilter;
	}

	@Override
	public Collector getCollector() {
		// This class never supplies a collector; every call throws.
		throw new UnsupportedOperationException(strings[0]);
	}
	@Override
	public RuntimeFilterConfiguration getRuntimeConfiguration() {
		return config;
	}
	@Override
	public AdminFilterConfiguration getAdminConfiguration() {
		return futureConfig;
	}

	@Override
	public void commit() {
		// futureConfig must be non-null here; after delete, or after rolling back a filter that
		// was never committed, this call throws NullPointerException.
		config = futureConfig.save();
	}

	@Override
	public void rollback(Repository repo) {
		boolean createFlag = RuntimeFilterConfiguration.FilterConfigurationState.stateFlag;

		if (!createFlag && isNew()) {
			// A filter that was never committed has no runtime configuration to fall back on, so
			// rollback drops the pending side and leaves the filter both new and deleted.
			futureConfig = null;
			return;
		}
		if (createFlag || isDeleted() || futureConfig.isChanged()) {
			// The pending configuration is rebuilt from the committed one and the repository's
			// variables map; a pending configuration that is present and unchanged is kept as it
			// is.
			futureConfig = new AdminFilterConfigurationImpl(repo, config, repo.getVariablesMap());
		}
	}

	@Override
	public String getDisplayName() {
		// A new filter has no runtime configuration, so its name comes from the pending side; a
		// committed filter reports its committed name even while a rename is pending.
		return isNew() ? futureConfig.getDisplayName() : config.getDisplayName();
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		boolean createFlag = RuntimeFilterConfiguration.FilterConfigurationState.stateFlag;

		if (createFlag || this == other) {
			return true;
		}
		if (other instanceof ManagedFilter) {
			return getID() == ((ManagedFilter) other).getID();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getID();
	}

	public Logger getLogger() {
		return log;
	}

	@Override
	public boolean isNew() {
		return config == null;
	}
	@Override
	public boolean isDeleted() {
		return futureConfig == null;
	}
	@Override
	public void delete() {
		futureConfig = null;
	}
	public void setConfigured(boolean isConf) {
		// This flag is separate from the FilterConfigurationState of the runtime configuration,
		// and nothing else in this class reads it.
		isConfigured = isConf;
	}
	public boolean isConfigured() {
		return isConfigured;
	}

	// Decodes an obfuscated string constant with a five-key XOR cycle
	private static String decrypt(String value){
		char[] chars = value.toCharArray();
		
		for(int i=0;i<chars.length;i++){
			int key=0;
			switch(i%5){
				case(0):key=97;break;
				case(1):key=123;break;
				case(2):key=76;break;
				case(3):key=9;break;
				case(4):key=126; break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
}
