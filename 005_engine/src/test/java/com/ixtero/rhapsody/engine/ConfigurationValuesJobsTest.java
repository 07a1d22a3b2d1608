/*
 * Exercises the engine's configuration values against a started Engine in a temporary folder:
 * typed engine properties with their change, clear and read-only rules, the variables map with its
 * overrides and encrypted system values, and the round trip of component passwords through
 * ConfigurationPasswordProtector and ConfigurationPreparer. Each test builds its own Engine and
 * stops it at the end. The password test stops and restarts on the same data folder, so the
 * preparer works against the second engine's variables map. Values go in as strings plus a class
 * name and come back as typed objects, which is why the assertions compare Integer, Boolean and
 * ConfigurationImpl values rather than text.
 */
package com.ixtero.rhapsody.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.EngineProperties;
import com.ixtero.rhapsody.configuration.IncorrectPropertyTypeException;
import com.ixtero.rhapsody.configuration.ReadOnlyPropertyException;
import com.ixtero.rhapsody.configuration.temp.persistence.spi.ConfigurationServiceImpl;
import com.ixtero.rhapsody.configuration.variables.VariablesService;
import com.ixtero.rhapsody.configuration.variables.spi.ConfigurationPasswordProtector;
import com.ixtero.rhapsody.configuration.variables.spi.ConfigurationPreparer;
import com.ixtero.rhapsody.configuration.variables.spi.PreparationFailedException;
import com.ixtero.rhapsody.configuration.variables.spi.VariablesMapImpl;
import com.ixtero.rhapsody.module.ComponentType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationValuesJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Descriptors of the test component type; given them, the protector encrypts Password and
	 * leaves Host as it was, as the password test checks.
	 */
	private static final List<String> PROPERTIES = Arrays.asList("Host|s|localhost|Host||The host", "-",
			"Password|w||Password||The password");

	/** A component type as a module would declare it. */
	private static ComponentType type(final List<String> properties) {
		// An anonymous ComponentType that reports the given descriptor list, so a test can prepare
		// one configuration against different descriptors.
		return new ComponentType() {
			public List<String> getPropertyList() {
				return properties;
			}

			public String getDisplayName() {
				return "Test type";
			}
		};
	}

	@Test
	public void enginePropertiesAreSetTypedChangedAndClearedButTheReadOnlyOneIsRefused() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		EngineProperties properties = engine.getConfigurationService().getRepository().getEngineProperties();
		// the start sets only the web monitoring ports, which are read-only
		String ports = properties.getPropertyNames().iterator().next();
		// Kept so the end of the test can show that the refused set and clear left the value
		// unchanged.
		Object portsValue = properties.get(ports);

		// Each typed set parses the text into the named class: "3" becomes Integer 3, "true"
		// Boolean.TRUE, and the braced text a ConfigurationImpl whose Unit is kb.
		properties.setTypedEngineObjectProperty("Retries", "3", Integer.class.getName());
		properties.setTypedEngineObjectProperty("Tracing", "true", Boolean.class.getName());
		properties.setTypedEngineObjectProperty("Limits", "{Size=10,Unit=kb}", ConfigurationImpl.class.getName());
		assertEquals(3, properties.get("Retries"));
		assertEquals(Boolean.TRUE, properties.get("Tracing"));
		assertEquals("kb", ((ConfigurationImpl) properties.get("Limits")).get("Unit"));

		// An untyped set on an existing name keeps the class it already has, so "5" reads back as
		// Integer 5, and the returned pair holds the old 3.
		EngineProperties.OldNewValuePair change = properties.setEngineObjectProperty("Retries", "5");
		assertEquals(3, change.getOldValue());
		assertEquals(5, properties.get("Retries"));
		properties.clearEngineObjectProperty("Tracing");
		assertNull(properties.get("Tracing"));

		try {
			properties.setEngineObjectProperty(ports, "1");
			fail();
		} catch (ReadOnlyPropertyException expected) {
		}
		try {
			properties.clearEngineObjectProperty(ports);
			fail();
		} catch (ReadOnlyPropertyException expected) {
		}
		assertEquals(portsValue, properties.get(ports));
		engine.stop();
	}

	@Test
	public void aTypedPropertyKeepsItsClass() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		EngineProperties properties = engine.getConfigurationService().getRepository().getEngineProperties();
		properties.setTypedEngineObjectProperty("Retries", "3", Integer.class.getName());
		// Once Retries holds an Integer, setting it under another class name throws
		// IncorrectPropertyTypeException and leaves 3 in place.
		try {
			properties.setTypedEngineObjectProperty("Retries", "true", Boolean.class.getName());
			fail();
		} catch (IncorrectPropertyTypeException expected) {
		}
		assertEquals(3, properties.get("Retries"));
		engine.stop();
	}

	@Test
	public void variablesGiveTheOverrideOrTheDecryptedSystemValueAndKeepTheStoredForm() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		VariablesMapImpl variables = (VariablesMapImpl) engine.getConfigurationService().getRepository().getVariablesMap();
		// The third argument marks a value for encryption: PASSWORD is stored encrypted, HOST and
		// PORT as plain text.
		variables.setSystemValue("HOST", "example.org", false);
		variables.setSystemValue("PASSWORD", "secret", true);
		variables.setSystemValue("PORT", "8080", false);
		Map<String, String> overrides = new HashMap<String, String>();
		overrides.put("PORT", "9090");
		overrides.put("UNKNOWN", "x");
		// Only overrides for names that have a system value are kept; UNKNOWN is dropped, as the
		// check of getVariableOverrides shows.
		variables.setVariableOverrides(overrides);

		VariablesService service = engine.getVariablesService();
		// A lookup prefers the override (PORT gives 9090, not 8080), decrypts an encrypted value
		// and gives an empty string for a name it does not know.
		assertEquals("example.org", service.getValue("HOST"));
		assertEquals("secret", service.getValue("PASSWORD"));
		assertEquals("9090", service.getValue("PORT"));
		assertEquals("", service.getValue("UNKNOWN"));
		assertEquals(Collections.singletonMap("PORT", "9090"), variables.getVariableOverrides());
		assertEquals("no reference here", service.replaceVariables("no reference here"));

		// the stored form: system values only, the encrypted one as cipher text under its marked name
		Map<String, String> stored = service.getVariables();
		// Three entries: HOST, PORT and the password under a name starting with PASSWORD; the PORT
		// override does not appear here.
		assertEquals(3, stored.size());
		assertEquals("example.org", stored.get("HOST"));
		assertEquals("8080", stored.get("PORT"));
		for (Map.Entry<String, String> entry : stored.entrySet()) {
			if (entry.getKey().startsWith("PASSWORD")) {
				assertFalse("secret".equals(entry.getValue()));
				assertEquals("secret", ConfigurationServiceImpl.getPasswordEncryptor().decrypt(entry.getValue()));
			}
		}
		engine.stop();
	}

	@Test
	public void protectedPasswordsArePreparedBackToClearTextAfterARestart() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		ConfigurationImpl clear = new ConfigurationImpl("{Host=example.org,Password=secret}");
		ConfigurationPasswordProtector protector = new ConfigurationPasswordProtector();
		// toProtected returns a configuration with Password encrypted and leaves clear unchanged;
		// given one that is already protected it returns that same object.
		ConfigurationImpl stored = protector.toProtected(clear, PROPERTIES.toArray(new String[0]));
		assertEquals("secret", clear.get("Password"));
		assertEquals("example.org", stored.get("Host"));
		assertTrue(ConfigurationServiceImpl.getPasswordEncryptor().isEncrypted(stored.get("Password")));
		assertSame(stored, protector.toProtected(stored, PROPERTIES.toArray(new String[0])));
		assertEquals(clear, protector.toClearText(stored, PROPERTIES));
		// The text form is parsed again after the restart, showing that the second engine can
		// still decrypt what the first one encrypted.
		String storedText = stored.toString();
		engine.stop();

		engine = new Engine(data);
		ConfigurationPreparer preparer = new ConfigurationPreparer(engine.getConfigurationService().getRepository().getVariablesMap());
		// The preparer decrypts the parsed stored text back to clear, and returns a configuration
		// with nothing encrypted as the same object.
		assertEquals(clear, preparer.prepareComponentConfiguration(new ConfigurationImpl(storedText), type(PROPERTIES)));
		assertSame(clear, preparer.prepareComponentConfiguration(clear, type(PROPERTIES)));
		try {
			// With descriptors that list only Host, preparing the same configuration throws
			// PreparationFailedException.
			preparer.prepareComponentConfiguration(clear, type(Arrays.asList("Host|s")));
			fail();
		} catch (PreparationFailedException expected) {
		}
		engine.stop();
	}
}
