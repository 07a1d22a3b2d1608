/*
 * Tests the repository's delete cascade and a communication point's configuration test, on a
 * repository built over a temporary data folder. The setup attaches an auxiliary file store and a
 * directory class loader over further new folders. The first test builds a route with an input
 * point and two filters, wires them as first filters and as a destination, then deletes one filter
 * and afterwards the route. The second test runs the configuration test through a module whose
 * points record their configuration and cleanup, first succeeding and then failing.
 */
package com.ixtero.rhapsody.configuration.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.filter.condition.Condition;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.temp.persistence.files.AuxiliaryFileStore;
import com.ixtero.rhapsody.configuration.temp.persistence.files.DirectoryClassLoader;
import com.ixtero.rhapsody.initialisation.spi.InitialisationServiceImpl;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;
import com.ixtero.rhapsody.module.FilterType;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPoint;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointConfiguration;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointException;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointInfo;
import com.ixtero.rhapsody.module.filter.Filter;
import com.ixtero.rhapsody.module.filter.FilterInfo;
import com.ixtero.rhapsody.module.spi.ComponentTypeRegistryImpl;
import com.ixtero.rhapsody.notification.spi.NotificationServiceImpl;
import com.ixtero.rhapsody.taskscheduler.spi.TaskSchedulerServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the repository with its auxiliary file store set, as the workspace's load sets it.
 */
public class SimpleRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SimpleRepository repository;

	@Before
	public void create() throws Exception {
		File data = folder.newFolder();
		// Port arguments are zero; the data folder is the only location the initialisation service
		// is given.
		repository = new SimpleRepository(new InitialisationServiceImpl(data, 0, 0), new NotificationServiceImpl(),
				new ChangeRecordFactory(), DocumentBuilderFactory.newInstance(), null);
		// The store and its class loader each get a new, empty folder, with the test's class
		// loader as the loader's first argument.
		repository.setFileStore(new AuxiliaryFileStore(folder.newFolder(),
				new DirectoryClassLoader(getClass().getClassLoader(), folder.newFolder())));
	}

	@Test
	public void filtersMadeSinceTheLastActivationAreDeletedWithTheirReferences() throws Exception {
		// Ids come from the repository's generateID rather than from fixed numbers.
		ManagedRoute route = repository.createRoute(repository.generateID());
		ManagedCommunicationPoint input = repository.createCommunicationPoint(repository.generateID(), new PointType(null));
		ManagedFilter first = repository.createFilter(repository.generateID(), new PassFilterType(), route);
		ManagedFilter second = repository.createFilter(repository.generateID(), new PassFilterType(), route);
		route.getAdminConfiguration().addFilter(first);
		route.getAdminConfiguration().addFilter(second);
		// Both filters are first filters of the input point; wrapping in an ArrayList gives a list
		// that can grow or shrink, which Arrays.asList alone does not allow.
		route.getAdminConfiguration().addFirstFilters(input, new ArrayList<Destination>(Arrays.asList(first, second)));
		// first sends to second with no condition, which gives second a third reference to clear
		// when it is deleted.
		first.getAdminConfiguration().setDestinations(new ArrayList<ConditionalDestination>(
				Arrays.asList(new ConditionalDestination(second, Condition.NO_CONDITION))));

		// Deleting second must drop it from the route's filter list, from the input's first
		// filters and from first's destinations, leaving first alone or nothing in each.
		repository.deleteFilter(second.getID());
		assertTrue(second.isDeleted());
		assertEquals(Arrays.asList(first), route.getAdminConfiguration().getFilters());
		assertEquals(Arrays.<Destination>asList(first), route.getAdminConfiguration().getFirstFilters().get(input));
		assertTrue(first.getAdminConfiguration().getDestinations().isEmpty());

		// The route still holds first, so deleting the route marks first deleted as well.
		repository.deleteRoute(route.getID());
		assertTrue(route.isDeleted());
		assertTrue(first.isDeleted());
	}

	@Test
	public void testingACommunicationPointConfiguresTheModulesPointAndCleansItUp() throws Exception {
		PointType type = new PointType(null);
		ManagedCommunicationPoint point = repository.createCommunicationPoint(repository.generateID(), type);
		// The settings string holds host=lab and port=2575; the module's point should later read
		// host as lab.
		point.getAdminConfiguration().setConfiguration(new ConfigurationImpl("{host=lab,port=2575}"));
		// Saved to show that the configuration test puts back the thread's context class loader,
		// whether the point succeeds or throws.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		// The module point is configured from the admin configuration and then cleaned up.
		point.getAdminConfiguration().testCommunicationPointConfiguration(new TaskSchedulerServiceImpl());
		// The same object: the point receives the admin configuration's own communication point
		// configuration, not a copy.
		assertSame(point.getAdminConfiguration().getCommunicationPointConfiguration(), type.configured.getConfiguration());
		assertEquals("lab", type.configured.getConfiguration().get("host"));
		assertTrue(type.cleanedUp);
		assertSame(loader, Thread.currentThread().getContextClassLoader());

		// The module's point rethrows this exact exception from configure.
		CommunicationPointException failure = new CommunicationPointException("no such host");
		type = new PointType(failure);
		// A new type gives fresh configured and cleanedUp fields for the failing case.
		point = repository.createCommunicationPoint(repository.generateID(), type);
		try {
			point.getAdminConfiguration().testCommunicationPointConfiguration(new TaskSchedulerServiceImpl());
			fail();
		} catch (CommunicationPointException expected) {
			// The exception from configure reaches the caller unwrapped.
			assertSame(failure, expected);
		}
		// Cleanup still runs after configure has failed.
		assertTrue(type.cleanedUp);
		assertSame(loader, Thread.currentThread().getContextClassLoader());
	}

	/** A communication point module whose points note how they were configured, and may refuse it. */
	private static class PointType implements CommunicationPointType {

		/**
		 * Thrown by configure after the configuration is recorded, or null for a point that
		 * configures successfully.
		 */
		private final CommunicationPointException failure;
		/**
		 * The configuration most recently passed to configure by a point of this type, read
		 * directly by the tests.
		 */
		CommunicationPointConfiguration configured;
		/**
		 * Set once a point of this type is cleaned up and never reset, so each case uses a new
		 * type.
		 */
		boolean cleanedUp;

		PointType(CommunicationPointException failure) { this.failure = failure; }

		public String getID() { return "test.point"; }
		public String getDisplayName() { return "Test point"; }
		public List<String> getPropertyList() { return Collections.emptyList(); }
		public ClassLoader getClassLoader() { return PointType.class.getClassLoader(); }

		/**
		 * Each point created shares its type's fields, so configure and cleanup report back
		 * through them.
		 */
		public CommunicationPoint createInstance(CommunicationPointInfo info) {
			return new CommunicationPoint() {
				public void configure(CommunicationPointConfiguration configuration) throws CommunicationPointException {
					// Recorded before the failure check, so the failing case still shows what the
					// point was given.
					configured = configuration;
					if (failure != null) {
						throw failure;
					}
				}
				public void cleanup() { cleanedUp = true; }
			};
		}
	}

	/**
	 * Creates the two filters of the delete test; its filters accept any configuration and do
	 * nothing on delete.
	 */
	private static class PassFilterType implements FilterType {

		public String getID() { return "test.pass"; }
		public String getDisplayName() { return "Pass"; }
		public List<String> getPropertyList() { return Collections.emptyList(); }
		/**
		 * A new registry on each call.
		 */
		public ComponentTypeRegistry getRegistry() { return new ComponentTypeRegistryImpl(); }
		public ClassLoader getClassLoader() { return PassFilterType.class.getClassLoader(); }

		public Filter createInstance(FilterInfo info) {
			return new Filter() {
				public void configure(com.ixtero.rhapsody.module.Configuration configuration) { }
				public void delete() { }
			};
		}
	}

}
