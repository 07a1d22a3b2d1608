/*
 * Exercises the configuration text format end to end: ConfigurationParser decoding and encoding of
 * nested maps and lists, ConfigurationImpl's typed getters and list splitting, and ParamParser
 * building typed values from text.
 */
package com.ixtero.rhapsody.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.module.Configuration;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigurationTextTest {

	/**
	 * Braces hold maps and brackets hold lists; a percent sign escapes the next character, so
	 * "/b%,c" decodes to "/b,c" and "a%=b%%c" to "a=b%c".
	 */
	private static final String TEXT = "{Host=example.org,Port=8080,Secure=true,Paths=[/a,/b%,c,[x,y]],"
			+ "Schedule={Type=cron,Start=0 0 * * ?},Esc=a%=b%%c}";

	/**
	 * Every scalar stays a string after decoding, so the port is "8080", not a number.
	 */
	private static Map<String, Object> expected() {
		Map<String, Object> schedule = new HashMap<String, Object>();
		schedule.put("Type", "cron");
		schedule.put("Start", "0 0 * * ?");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Host", "example.org");
		map.put("Port", "8080");
		map.put("Secure", "true");
		map.put("Paths", Arrays.asList("/a", "/b,c", Arrays.asList("x", "y")));
		map.put("Schedule", schedule);
		map.put("Esc", "a=b%c");
		return map;
	}

	@Test
	public void nestedTextDecodesEncodesBackAndAnswersAsAConfiguration() {
		Object decoded = ConfigurationParser.decodeObject(TEXT);
		assertEquals(expected(), decoded);
		// Encoding then decoding again must give the same map, which checks that the escapes are
		// written back out.
		assertEquals(expected(), ConfigurationParser.decodeObject(ConfigurationParser.encodeObject(decoded)));

		ConfigurationImpl configuration = new ConfigurationImpl(TEXT);
		assertEquals("example.org", configuration.get("Host"));
		assertEquals("a=b%c", configuration.get("Esc"));
		assertEquals(8080, configuration.getAsInt("Port"));
		// Missing keys give the supplied default for ints and null for nested configurations.
		assertEquals(7, configuration.getAsInt("Missing", 7));
		assertTrue(configuration.getAsBoolean("Secure"));
		assertEquals(expected().get("Paths"), configuration.getAsList("Paths"));
		Configuration schedule = configuration.getAsConfiguration("Schedule");
		assertEquals("cron", schedule.get("Type"));
		assertEquals("0 0 * * ?", schedule.get("Start"));
		assertNull(configuration.getAsConfiguration("Missing"));
		// Printing and reparsing must give an equal configuration.
		assertEquals(configuration, new ConfigurationImpl(configuration.toString()));
	}

	@Test
	public void plainTextListsSplitAtSemicolonsAndBraces() {
		ConfigurationImpl configuration = new ConfigurationImpl();
		configuration.setProperty("Plain", "a;b;c");
		// Without list brackets the text is split on semicolons, and each brace group becomes a
		// nested list.
		configuration.setProperty("Rows", "{a;b}{c;d}");
		assertEquals(Arrays.asList("a", "b", "c"), configuration.getAsList("Plain"));
		assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c", "d")), configuration.getAsList("Rows"));
	}

	@Test
	public void numbersAndFlagsSetAsObjectsAnswerThroughTheirText() {
		ConfigurationImpl configuration = new ConfigurationImpl();
		configuration.setProperty("Port", 8080);
		configuration.setProperty("Secure", Boolean.TRUE);
		assertEquals(8080, configuration.getAsInt("Port", 0));
		assertTrue(configuration.getAsBoolean("Secure"));
	}

	@Test
	public void emptyTextIsNoConfiguration() {
		try {
			// The empty string is refused rather than read as an empty configuration.
			new ConfigurationImpl("");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void paramParserBuildsThroughAStringConstructorAndRefusesWhatItCannotBuild() throws Exception {
		assertEquals(new BigDecimal("1.5"), ParamParser.parseTypedParam(BigDecimal.class.getName(), "1.5"));
		// An unknown class and ArrayList, which has no constructor taking a String, must both be
		// refused with ConfigurationException.
		for (String type : new String[] { "com.example.NoSuchClass", java.util.ArrayList.class.getName() }) {
			try {
				ParamParser.parseTypedParam(type, "x");
				fail(type);
			} catch (ConfigurationException expected) {
			}
		}
	}
}
