/*
 * Prepares a component's configuration for use by replacing variable references from the supplied
 * provider and then decrypting its encrypted password properties, both steps driven by the
 * component type's property list. Encryption failures and parse failures are each rethrown as
 * PreparationFailedException, the parse case with the component's display name in its message.
 */
package com.ixtero.rhapsody.configuration.variables.spi;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.variables.VariablesProvider;
import com.ixtero.rhapsody.module.ComponentType;
import com.ixtero.rhapsody.security.internal.EncryptorException;

import java.text.ParseException;

public class ConfigurationPreparer
{
	protected final VariablesProvider variablesProvider;

	private final ConfigurationVariableReplacer variablesSubstitutor;
	private final ConfigurationPasswordProtector passwordSubstitutor;
	
	public ConfigurationPreparer(VariablesProvider variablesProvider)
	{
		super();
		
		this.passwordSubstitutor = new ConfigurationPasswordProtector();
		this.variablesSubstitutor = new ConfigurationVariableReplacer();
		this.variablesProvider = variablesProvider;
	}

	public ConfigurationImpl prepareComponentConfiguration(ConfigurationImpl configuration, ComponentType componentType) 
	throws PreparationFailedException
	{
		try
		{
			// Variables are resolved before decryption, so a password property whose value comes
			// from a variable is decrypted after substitution.
			configuration = variablesSubstitutor.evaluate(configuration, componentType.getPropertyList(), variablesProvider);

			configuration = passwordSubstitutor.toClearText(configuration, componentType.getPropertyList());
		}
		catch (EncryptorException encryptorException)
		{
			throw new PreparationFailedException(messages[1], encryptorException);
		}
		catch (ParseException parseException)
		{
			throw new PreparationFailedException(messages[0] + componentType.getDisplayName() + messages[2], parseException);
		}
		
		return configuration;
	}

	/**
	 * Message parts filled once in the static initializer; messages[0] and messages[2] surround
	 * the component's display name.
	 */
	private static final String messages[];
		
	static 
	{
		String result[] = new String[3];

		result[0] = decode("");
		result[1] = decode("");
		result[2] = decode("");

		messages = result;
	}

	// Each character is XORed with a key that cycles over five values
	private static String decode(String encoded)
	{
		char chars[] = encoded.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] ^ ( i % 5 == 0 ? 24 : i % 5 == 1 ? 41 : i % 5 == 2 ? 100 : i % 5 == 3 ? 25 : 94 ));
		}

		return new String(chars).intern();
	}
}
