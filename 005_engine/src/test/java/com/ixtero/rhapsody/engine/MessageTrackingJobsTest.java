/*
 * Checks the repository's message tracking schemes: adding, replacing and removing scheme
 * configurations by id with listener notifications, equality by value, and
 * OverrideSchemeConfiguration views over a stored scheme. Each test starts an engine, gets the
 * SchemeConfigurationsMap from its repository and stops the engine in a finally block. An override
 * view reports its own value where one is set and the stored scheme's value otherwise, and leaves
 * the stored scheme unchanged.
 */
package com.ixtero.rhapsody.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationListener;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationsMap;
import com.ixtero.rhapsody.configuration.messagetracking.spi.BaseSchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.spi.OverrideSchemeConfiguration;
import com.ixtero.rhapsody.configuration.repository.Repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageTrackingJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theRepositoryKeepsTrackingSchemesAndTellsItsListenersAndAnOverrideShowsItsOwnValues() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		try {
			Repository repository = engine.getConfigurationService().getRepository();
			SchemeConfigurationsMap schemes = repository.getMessageTrackingSchemes();
			final List<String> heard = new ArrayList<String>();
			// The listener records each event as text, so the order of the notifications can be
			// compared in one assertion at the end.
			schemes.addSchemeConfigurationListener(new SchemeConfigurationListener() {
				public void onSchemeConfigurationUpdated(SchemeConfiguration configuration) {
					heard.add("updated " + configuration.getName());
				}

				public void onSchemeConfigurationDeleted(SchemeConfiguration configuration) {
					heard.add("deleted " + configuration.getName());
				}
			});
			// Both configurations use this id, so second later replaces first instead of being
			// added beside it.
			int id = repository.generateID();
			BaseSchemeConfiguration first = new BaseSchemeConfiguration(id, null, "first");
			first.setNoResponseTimeout(10);
			first.setMaxTimeoutResends(2);
			// Adding notifies an update for first, and the map returns the very object that was
			// added.
			schemes.addSchemeConfiguration(first);
			assertSame(first, schemes.getSchemeConfiguration(id));

			OverrideSchemeConfiguration view = new OverrideSchemeConfiguration(schemes.getSchemeConfiguration(id));
			// The timeout is overridden only in the view; the resend count still comes from first,
			// and first keeps 10.
			view.setNoResponseTimeout(30);
			assertEquals(30, view.getNoResponseTimeout());
			assertEquals(2, view.getMaxTimeoutResends());
			assertEquals(10, first.getNoResponseTimeout());

			BaseSchemeConfiguration second = new BaseSchemeConfiguration(id, null, "second");
			// Setting a configuration with the same id replaces first, leaves one scheme and
			// notifies an update for second; removal then notifies a deletion of second.
			schemes.setSchemeConfiguration(second);
			assertEquals(1, schemes.getAllSchemeConfigurations().size());
			assertSame(second, schemes.getSchemeConfiguration(id));
			schemes.removeSchemeConfiguration(id);
			assertNull(schemes.getSchemeConfiguration(id));
			assertEquals(Arrays.asList("updated first", "updated second", "deleted second"), heard);
		} finally {
			engine.stop();
		}
	}

	@Test
	public void schemesWithoutMessageDefinitionsCompareByTheirValuesAndAnOverrideViewCopies() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		try {
			Repository repository = engine.getConfigurationService().getRepository();
			SchemeConfigurationsMap schemes = repository.getMessageTrackingSchemes();
			int id = repository.generateID();
			BaseSchemeConfiguration scheme = new BaseSchemeConfiguration(id, null, "orders");
			scheme.setNoResponseTimeout(10);
			scheme.setMaxTimeoutResends(2);
			schemes.addSchemeConfiguration(scheme);

			BaseSchemeConfiguration copy = new BaseSchemeConfiguration(id, null, "orders");
			copy.setNoResponseTimeout(10);
			copy.setMaxTimeoutResends(2);
			// A separate object with the same id, name and values equals the stored scheme;
			// changing its timeout from 10 to 20 breaks the equality.
			assertTrue(schemes.getSchemeConfiguration(id).equals(copy));
			copy.setNoResponseTimeout(20);
			assertFalse(schemes.getSchemeConfiguration(id).equals(copy));

			OverrideSchemeConfiguration view = new OverrideSchemeConfiguration(schemes.getSchemeConfiguration(id));
			view.setNoResponseTimeout(30);
			// The clone of the view keeps the overridden 30 and the 2 it takes from the stored
			// scheme.
			SchemeConfiguration viewCopy = (SchemeConfiguration) view.clone();
			assertEquals(30, viewCopy.getNoResponseTimeout());
			assertEquals(2, viewCopy.getMaxTimeoutResends());
		} finally {
			engine.stop();
		}
	}
}
