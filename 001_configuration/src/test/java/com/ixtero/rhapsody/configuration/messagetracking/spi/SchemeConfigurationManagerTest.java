/*
 * Checks how the scheme manager keeps schemes by id and how it notifies listeners. In one test,
 * adding a second scheme under an id already held throws and leaves the first in place. In the
 * other, two listeners are registered and one removed, then all schemes are deleted. Only the kept
 * listener hears one deletion per scheme, in order.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationListener;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class SchemeConfigurationManagerTest
{
	/**
	 * Records each callback as a line such as "deleted a", so a test can compare the exact
	 * sequence of events.
	 */
	static class Heard implements SchemeConfigurationListener
	{
		final List<String> events = new ArrayList<String>();

		public void onSchemeConfigurationUpdated(SchemeConfiguration configuration)
		{
			events.add("updated " + configuration.getName());
		}

		public void onSchemeConfigurationDeleted(SchemeConfiguration configuration)
		{
			events.add("deleted " + configuration.getName());
		}
	}

	/**
	 * JUnit makes a new instance of the class for each test method, so each test starts with an
	 * empty manager.
	 */
	private final SchemeConfigurationManager schemes = new SchemeConfigurationManager(DocumentBuilderFactory.newInstance());

	@Test
	public void aSecondSchemeWithAnIdAlreadyHeldIsRefused() throws Exception
	{
		BaseSchemeConfiguration first = new BaseSchemeConfiguration(1, null, "first");
		schemes.addSchemeConfiguration(first);
		try
		{
			schemes.addSchemeConfiguration(new BaseSchemeConfiguration(1, null, "second"));
			fail();
		}
		catch (SchemeSerializationException expected)
		{
		}
		// The refused add leaves the first scheme held under id 1.
		assertSame(first, schemes.getSchemeConfiguration(1));
	}

	@Test
	public void deleteAllTellsOfEachSchemeAndARemovedListenerHearsNothing() throws Exception
	{
		schemes.addSchemeConfiguration(new BaseSchemeConfiguration(1, null, "a"));
		schemes.addSchemeConfiguration(new BaseSchemeConfiguration(2, null, "b"));
		Heard kept = new Heard();
		Heard removed = new Heard();
		schemes.addSchemeConfigurationListener(kept);
		schemes.addSchemeConfigurationListener(removed);
		// Removed before any change, so it should hear nothing at all.
		schemes.removeSchemeConfigurationListener(removed);

		schemes.deleteAll();
		// Id 1 is already gone after deleteAll; this must neither throw nor send another event.
		schemes.removeSchemeConfiguration(1);

		// One event per scheme, a then b, matching the order in which ids 1 and 2 were added.
		assertEquals(Arrays.asList("deleted a", "deleted b"), kept.events);
		assertTrue(removed.events.isEmpty());
		assertTrue(schemes.getAllSchemeConfigurations().isEmpty());
	}
}
