/*
 * Builds conditional destinations between two routes of a started engine and checks the conditions
 * they carry: regular expressions on message properties gathered into a ListAndCondition, and
 * JavaScript conditions compiled by the engine's compiler. start creates the engine and two fresh
 * routes before each test, and stop ends the engine after it. A condition that does not compile is
 * still returned, marked unconfigured and carrying its error text, instead of the builder
 * throwing.
 */
package com.ixtero.rhapsody.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestinationBuilder;
import com.ixtero.rhapsody.configuration.filter.condition.JSCondition;
import com.ixtero.rhapsody.configuration.filter.condition.ListAndCondition;
import com.ixtero.rhapsody.configuration.filter.condition.RegExPropertyCondition;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.internal.MessageInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterConditionJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Recreated before each test; route and target are passed to every builder in that order, and
	 * the built destination returns target.
	 */
	private Engine engine;
	private ManagedRoute route;
	private ManagedRoute target;

	@Before
	public void start() throws Exception {
		engine = new Engine(folder.newFolder());
		Repository repository = engine.getConfigurationService().getRepository();
		route = repository.createRoute(repository.generateID());
		target = repository.createRoute(repository.generateID());
	}

	@After
	public void stop() throws Exception {
		engine.stop();
	}

	@Test
	public void aRegularExpressionConditionMatchesMessagesWhosePropertyFits() throws Exception {
		ConditionalDestinationBuilder builder = new ConditionalDestinationBuilder(engine.getJavaScriptCompiler(), route, target);
		// Two regex conditions build a ListAndCondition that keeps them in the order they were
		// added.
		builder.addRegexCondition("event", "A0[1-4]");
		builder.addRegexCondition("sender", "LAB.*");
		ConditionalDestination destination = builder.toConditionalDestination();

		assertSame(target, destination.getDestination());
		ListAndCondition condition = (ListAndCondition) destination.getCondition();
		assertTrue(condition.isConfigured());
		List<String> properties = new ArrayList<String>();
		for (RegExPropertyCondition regex : condition) {
			properties.add(regex.getPropertyName());
		}
		assertEquals(Arrays.asList("event", "sender"), properties);
		// A03 fits A0[1-4] and LAB2 fits LAB.*; A08 fails the first pattern, and XLAB fails the
		// second, so a match has to begin at the start of the value.
		assertTrue(matches(condition, message("A03", "LAB2")));
		assertFalse(matches(condition, message("A08", "LAB2")));
		assertFalse(matches(condition, message("A01", "XLAB")));
	}

	@Test
	public void aConditionThatDoesNotCompileCarriesItsError() throws Exception {
		ConditionalDestinationBuilder builder = new ConditionalDestinationBuilder(engine.getJavaScriptCompiler(), route, target);
		// A valid script compiles into a configured condition.
		builder.addJavaScriptCondition("msg.getProperty('event') == 'A01'");
		assertTrue(builder.toConditionalDestination().getCondition().isConfigured());

		builder = new ConditionalDestinationBuilder(engine.getJavaScriptCompiler(), route, target);
		// The unfinished script still yields a JSCondition, unconfigured and with its compile
		// error.
		builder.addJavaScriptCondition("if (msg ==");
		JSCondition script = (JSCondition) builder.toConditionalDestination().getCondition();
		assertFalse(script.isConfigured());
		assertNotNull(script.getError());

		builder = new ConditionalDestinationBuilder(engine.getJavaScriptCompiler(), route, target);
		builder.addRegexCondition("event", "A0[1-4]");
		// LAB[ leaves a bracket open, so only the second condition fails; the list is then
		// unconfigured and its error is that condition's error followed by a newline.
		builder.addRegexCondition("sender", "LAB[");
		ListAndCondition regexes = (ListAndCondition) builder.toConditionalDestination().getCondition();
		Iterator<RegExPropertyCondition> conditions = regexes.iterator();
		assertTrue(conditions.next().isConfigured());
		RegExPropertyCondition unclosed = conditions.next();
		assertFalse(regexes.isConfigured());
		assertNotNull(unclosed.getError());
		assertEquals(unclosed.getError() + "\n", regexes.getError());
	}

	/**
	 * Creates an unpersisted message holding the two properties that the regex conditions test.
	 */
	private Message message(String event, String sender) {
		MessageInternal message = engine.getMessageService().createMessage();
		message.getProperty("event").setValue(event);
		message.getProperty("sender").setValue(sender);
		return message;
	}

	/** The conditions of a list all hold, as a router would evaluate them. */
	private static boolean matches(ListAndCondition condition, Message message) {
		// Stops at the first condition that fails; an empty list matches every message.
		for (RegExPropertyCondition regex : condition) {
			if (!regex.evaluate(message)) {
				return false;
			}
		}
		return true;
	}

}
