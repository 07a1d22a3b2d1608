/*
 * Checks that a property type text with a column name brace left open is refused with a
 * ParseException.
 */
package com.ixtero.rhapsody.configuration;

import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class ConfigurationPropertyTypeTest {

	@Test
	public void aColumnNameBraceLeftOpenIsAParseError() {
		try {
			new ConfigurationPropertyType("[0{Name");
			fail();
		} catch (ParseException expected) {
		}
	}
}
