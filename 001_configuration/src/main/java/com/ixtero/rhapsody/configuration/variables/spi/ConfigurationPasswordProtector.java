/*
 * Converts password-typed configuration properties between encrypted and clear form with the
 * shared password encryptor. Both directions parse each entry of a property list into metadata and
 * act only on password entries whose stored value exists and is in the opposite state, with an
 * optional callback able to exclude single properties. The configuration passed in is never
 * written to: the first converted property produces a copy, later ones go into that copy, and the
 * input itself is returned when nothing converts.
 */
package com.ixtero.rhapsody.configuration.variables.spi;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.temp.persistence.spi.ConfigurationServiceImpl;
import com.ixtero.rhapsody.module.Configuration;
import com.ixtero.rhapsody.security.internal.Encryptor;
import com.ixtero.rhapsody.security.internal.EncryptorException;

import java.text.ParseException;
import java.util.List;

public class ConfigurationPasswordProtector
{
	private final Encryptor encryptor;

	public ConfigurationPasswordProtector()
	{
		encryptor = ConfigurationServiceImpl.getPasswordEncryptor();
	}

	public ConfigurationImpl toClearText(ConfigurationImpl configuration, List<String> propertyList) 
	throws ParseException, EncryptorException
	{
		return toClearText(configuration, propertyList, null);
	}

	public ConfigurationImpl toClearText(ConfigurationImpl configuration, List<String> propertyList, ClearTextConversionIgnore ignore) 
	throws ParseException, EncryptorException
	{
		// Stays null until the first password is decrypted, so the input is copied at most once
		// and returned unchanged when nothing needs decrypting.
		ConfigurationImpl clearTextConfiguration = null;
		
		for (String nextProperty : propertyList)
		{
			// Entries equal to "-" name no property and are skipped before any parsing.
			if ("-".equals(nextProperty))
			{
				continue;
			}
			
			ConfigurationPropertyMetaData propertyMetaData = new ConfigurationPropertyMetaData(nextProperty);

			if (ConfigurationPropertyMetaData.PropertyType.ptPassword == propertyMetaData.getPropertyDataType())
			{
				if (isPropertyIgnored(configuration, propertyMetaData.getName(), ignore))
				{
					continue;
				}

				// Only values the encryptor recognises as encrypted are decrypted; clear or absent
				// values stay as they are.
				if (!isEncryptedPasswordProperty(configuration, propertyMetaData.getName()))
				{
					continue;
				}

				String propertyName  = propertyMetaData.getName();
				String cipherPassword = configuration.get(propertyName);
				String clearPassword;
				
				if (null == cipherPassword)
				{
					continue;
				}
				
				clearPassword = encryptor.decrypt(cipherPassword);

				if (null == clearTextConfiguration)
				{
					clearTextConfiguration = new ConfigurationImpl(configuration);
				}

				clearTextConfiguration.setProperty(propertyName, clearPassword);
			}
		}

		return (null == clearTextConfiguration)?configuration:clearTextConfiguration;
	}

	private boolean isPropertyIgnored(Configuration configuration, String propertyName, ClearTextConversionIgnore ignore) 
	{
		// Without a callback nothing is ignored; the callback gets the property's current value,
		// which may be null.
		if (null == ignore)
		{
			return false;
		}

		String value = configuration.get(propertyName);

		return ignore.isIgnored(propertyName, value);
	}

	private boolean isEncryptedPasswordProperty(Configuration configuration, String propertyName) 
	{
		String cipherText = configuration.get(propertyName);

		// An absent property counts as not encrypted, so toClearText skips it and toProtected then
		// finds no value to encrypt.
		if (null == cipherText)
		{
			return false;
		}

		return encryptor.isEncrypted(cipherText);
	}

	public ConfigurationImpl toProtected(ConfigurationImpl configuration, String[] propertyList) 
	throws ParseException, EncryptorException
	{
		return toProtected(configuration, propertyList, null);
	}		

	public ConfigurationImpl toProtected(ConfigurationImpl configuration, String[] propertyList, ProtectedConversionIgnore ignore) 
	throws ParseException, EncryptorException
	{
		// Turns true once encryptPasswordProperty hands back a copy; later passwords are then
		// written into that copy instead of cloning again. Example: with clear passwords p1 and
		// p2, p1 yields copy C, p2 is set directly in C, and C is returned.
		boolean clonedConfiguration = false;

		for (int i = 0; i < propertyList.length; i++)
		{
			if ("-".equals(propertyList[i]))
			{
				continue;
			}

			ConfigurationPropertyMetaData propertyMetaData = new ConfigurationPropertyMetaData(propertyList[i]);

			if (ConfigurationPropertyMetaData.PropertyType.ptPassword == propertyMetaData.getPropertyDataType())
			{
				if (isPropertyIgnored(configuration, propertyMetaData.getName(), ignore))
				{
					continue;
				}

				// Values already encrypted are skipped, so a second run does not encrypt a
				// password twice.
				if (isEncryptedPasswordProperty(configuration, propertyMetaData.getName()))
				{
					continue;
				}

				ConfigurationImpl protectedConfiguration = encryptPasswordProperty(configuration, 
						propertyMetaData.getName(), 
						!clonedConfiguration);

				// A different object means a copy was just made; the same object means the value
				// was absent and nothing changed.
				if (protectedConfiguration != configuration)
				{
					clonedConfiguration = true;
					configuration = protectedConfiguration;
				}
			}
		}

		return configuration;
	}		

	/**
	 * Returns the input untouched when the property has no value; otherwise encrypts it and sets
	 * it in a fresh copy, or directly in the given configuration when clone is false.
	 */
	private ConfigurationImpl encryptPasswordProperty(ConfigurationImpl configuration, String propertyName, boolean clone) 
	throws EncryptorException
	{
		String clearPassword = configuration.get(propertyName);

		if (null == clearPassword)
		{
			return configuration;
		}
		
		String cipherPassword = encryptor.encrypt(clearPassword);
		
		ConfigurationImpl protectedConfiguration = clone?new ConfigurationImpl(configuration):configuration;
		
		protectedConfiguration.setProperty(propertyName, cipherPassword);
		
		return protectedConfiguration;
	}

	private boolean isPropertyIgnored(Configuration configuration, String propertyName, ProtectedConversionIgnore ignore) 
	{
		if (null == ignore)
		{
			return false;
		}

		String value = configuration.get(propertyName);

		return ignore.isIgnored(propertyName, value);
	}

	/**
	 * Callback letting toProtected leave chosen password properties unencrypted;
	 * ClearTextConversionIgnore plays the same role for toClearText.
	 */
	public interface ProtectedConversionIgnore
	{
		public boolean isIgnored(String name, String value);
	}

	public interface ClearTextConversionIgnore
	{
		public boolean isIgnored(String name, String value);
	}
}
