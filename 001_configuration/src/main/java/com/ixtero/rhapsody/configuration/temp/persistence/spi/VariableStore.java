/*
 * Persists a workspace's variables and variable overrides as two properties files in one
 * directory, and turns repository state back into change records for those files. load reads
 * whichever of the two files exist into a map this store holds. loadInto then hands that map to
 * the loading context's repository, so load must run first for file contents to reach the
 * repository. calculateChanges goes the other way: it serializes the repository's current
 * variables and overrides and asks the record factory for an edit or add record per file.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import com.ixtero.rhapsody.configuration.ComponentCreationException;
import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.configuration.persistence.change.NoEditMadeException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.spi.ConfigurationUtils;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.ConfigurationProperties;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;
import com.ixtero.rhapsody.configuration.variables.VariablesMap;
import com.ixtero.rhapsody.configuration.variables.spi.VariablesMapImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VariableStore implements WorkspaceStore
{
	/**
	 * Passed as the object id in every change record this store creates.
	 */
	private static final int NO_ID;
	private static final String VARIABLES_DIR_NAME;
	private static final ChangedObjectType CHANGED_OBJECT_TYPE;
	private static final String VARIABLES_FILENAME;
	private static final String OVERRIDES_FILENAME;
	/**
	 * Load failure messages: index 0 is used when the variables file cannot be read, index 1 when
	 * the overrides file cannot be read.
	 */
	private static final String[] PERSISTED_STRINGS;
	static
	{
		NO_ID = 0;
		OVERRIDES_FILENAME = decodeString("");
		VARIABLES_FILENAME = decodeString("");
		VARIABLES_DIR_NAME = decodeString("");
		String[] strings = new String[2];
		strings[0] = decodeString("");
		strings[1] = decodeString("");
		PERSISTED_STRINGS = strings;
		CHANGED_OBJECT_TYPE = ChangedObjectType.VARIABLES;
	}

	// Reverses the per-character XOR applied to the stored string constants.
	private static String decodeString(String encoded)
	{
		char[] ac = encoded.toCharArray();
		for (int i = 0; i < ac.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 45;
				break;

			case 1:
				key = 40;
				break;

			case 2:
				key = 58;
				break;

			case 3:
				key = 97;
				break;

			default:
				key = 33;
				break;
			}
			ac[i] = (char) (ac[i] ^ key);
		}
		return (new String(ac)).intern();
	}

	private final ChangeRecordFactory recordFactory;
	private final File parentDirectory;
	/**
	 * Filled by load and handed to the repository by loadInto. Both files feed this single map:
	 * plain variables through setVariables and overrides through setVariableOverrides.
	 */
	private final VariablesMap variables = new VariablesMapImpl();

	public VariableStore(File workspaceDirectory, ChangeRecordFactory recordFactory)
	{
		this.recordFactory = recordFactory;
		parentDirectory = new File(workspaceDirectory, VARIABLES_FILENAME);
	}

	/**
	 * Yields zero, one or two records. When the factory reports no edit for a file, it throws
	 * NoEditMadeException. That exception is caught, so the file contributes nothing while the
	 * other file is still checked.
	 */
	@Override
	public Set<ChangeRecord> calculateChanges(Repository repository) throws ChangeRecordGenerationException
	{
		Set<ChangeRecord> changes = new HashSet<ChangeRecord>();
		VariablesMap variablesMap = repository.getVariablesMap();
		Map<String, String> initialVariables = variablesMap.getVariables();
		try
		{
			ChangeRecord variablesChange = getVariablesChangeRecord(initialVariables, VARIABLES_FILENAME);
			changes.add(variablesChange);
		}
		catch (NoEditMadeException e)
		{
		}
		Map<String, String> variableOverrides = variablesMap.getVariableOverrides();
		try
		{
			ChangeRecord variablesChange = getVariablesChangeRecord(variableOverrides, OVERRIDES_FILENAME);
			changes.add(variablesChange);
		}
		catch (NoEditMadeException e)
		{
		}
		return changes;
	}

	private ChangeRecord getVariablesChangeRecord(Map<String, String> values, String fileName) throws NoEditMadeException, ChangeRecordGenerationException
	{
		ConfigurationProperties variablesProties = new ConfigurationProperties(values);
		File file = new File(parentDirectory, fileName);
		byte[] fileContent = ConfigurationUtils.convertPropertiesToBytes(variablesProties);
		// An existing file gets an edit record, built with the file and the new bytes. A missing
		// file gets an add record, so the first save in a workspace without these files produces
		// two add records.
		return file.exists() ? recordFactory.createEditRecord(CHANGED_OBJECT_TYPE, NO_ID, fileName, file, fileContent) : recordFactory.createAddRecord(CHANGED_OBJECT_TYPE,
				NO_ID, fileName, fileContent);
	}

	/**
	 * A missing file is skipped and leaves that part of the map as it was. An unreadable file
	 * aborts with a ConfigurationException, so if only the overrides file fails, the variables
	 * already set stay in the map.
	 */
	@Override
	public void load() throws ConfigurationException
	{
		File variables = new File(parentDirectory, VARIABLES_FILENAME);
		if (variables.exists())
			try
			{
				ConfigurationProperties variableProps = ConfigurationUtils.loadProperties(variables);
				Map<String, String> map = variableProps.getAsMap();
				this.variables.setVariables(map);
			}
			catch (IOException e)
			{
				throw new ConfigurationException(PERSISTED_STRINGS[0]);
			}
		variables = new File(parentDirectory, OVERRIDES_FILENAME);
		if (variables.exists())
			try
			{
				ConfigurationProperties overrideProps = ConfigurationUtils.loadProperties(variables);
				Map<String, String> map = overrideProps.getAsMap();
				this.variables.setVariableOverrides(map);
			}
			catch (IOException e)
			{
				throw new ConfigurationException(PERSISTED_STRINGS[1]);
			}
	}

	@Override
	public File getDirectory()
	{
		return parentDirectory;
	}

	@Override
	public ChangedObjectType getType()
	{
		return CHANGED_OBJECT_TYPE;
	}

	@Override
	public void loadInto(LoadingContext context) throws ComponentCreationException
	{
		Repository repository = context.getRepository();
		// Passes this store's own map object, so anything load put into it is what the repository
		// receives.
		repository.setVariablesMap(variables);
	}

	@Override
	public void incrementalLoadInto(LoadingContext loadingContext) throws ConfigurationException
	{
		// Performs the same full hand-over as loadInto; there is no separate partial path.
		loadInto(loadingContext);
	}

}
