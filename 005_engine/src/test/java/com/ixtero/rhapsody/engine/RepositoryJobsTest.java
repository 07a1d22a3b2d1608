/*
 * Builds routes, communication points, filters, folders and definitions in the configuration
 * Repository of a live Engine and checks how they link, how lookups and visitors find them, and
 * how IDs and deletions behave. Before each test a fresh Engine is started on a temporary folder
 * and two test component types are registered, because the create methods take types fetched from
 * that registry. The two nested types stand in for plug-in modules and their instances do nothing.
 * Links between components are set on both sides by the test itself, and the assertions then read
 * them back through the repository.
 */
package com.ixtero.rhapsody.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;
import com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint;
import com.ixtero.rhapsody.configuration.definition.DefinitionCreationException;
import com.ixtero.rhapsody.configuration.definition.DefinitionFile;
import com.ixtero.rhapsody.configuration.definition.DefinitionFileNotFoundException;
import com.ixtero.rhapsody.configuration.definition.DefinitionReference;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.filter.condition.Condition;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.folder.FolderNotFoundException;
import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.repository.CommunicationPointNotFoundException;
import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;
import com.ixtero.rhapsody.configuration.repository.FilterNotFoundException;
import com.ixtero.rhapsody.configuration.repository.InvalidFilterException;
import com.ixtero.rhapsody.configuration.repository.InvalidRouteException;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.repository.RouteNotFoundException;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.module.CommunicationPointType;
import com.ixtero.rhapsody.module.ComponentTypeRegistry;
import com.ixtero.rhapsody.module.FilterType;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPoint;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointConfiguration;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointInfo;
import com.ixtero.rhapsody.module.filter.Filter;
import com.ixtero.rhapsody.module.filter.FilterInfo;
import com.ixtero.rhapsody.module.spi.ComponentTypeRegistryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Engine engine;
	private ComponentTypeRegistryImpl registry;
	private Repository repository;

	@Before
	public void start() throws Exception {
		// Each test gets its own Engine on a new temporary folder, so components and IDs from one
		// test do not carry into another.
		engine = new Engine(folder.newFolder());
		registry = engine.getComponentTypeRegistry();
		// Registration must come before any createCommunicationPoint or createFilter call, which
		// receive the types looked up by PointType.ID and PassFilterType.ID.
		registry.registerCommunicationPointType(new PointType());
		registry.registerFilterType(new PassFilterType(registry));
		repository = engine.getConfigurationService().getRepository();
	}

	@After
	public void stop() throws Exception {
		// Runs after every test, including failed ones, so each engine is stopped.
		engine.stop();
	}

	@Test
	public void aRouteWithItsPointsAndFilterIsBuiltInAFolderOfTheRepository() throws Exception {
		CommunicationPointType pointType = registry.getCommunicationPointType(PointType.ID);
		ManagedFolder inbound = repository.createFolder(repository.generateID(), "Inbound");
		inbound.getAdminConfiguration().setDisplayName("Inbound");
		ManagedRoute route = repository.createRoute(repository.generateID());
		// The spare route exists only so the deletion near the end can be checked against the
		// input point and the folder.
		ManagedRoute spare = repository.createRoute(repository.generateID());
		ManagedCommunicationPoint input = repository.createCommunicationPoint(repository.generateID(), pointType);
		ManagedCommunicationPoint output = repository.createCommunicationPoint(repository.generateID(), pointType);
		ManagedFilter filter = repository.createFilter(repository.generateID(), registry.getFilterType(PassFilterType.ID), route);
		// Folder membership is recorded on both sides: the folder lists the component and the
		// component names its parent folder.
		for (ManagedFolderComponent component : Arrays.<ManagedFolderComponent>asList(route, spare, input, output)) {
			inbound.getAdminConfiguration().addComponent(component);
			component.setParentFolder(inbound);
		}
		input.getAdminConfiguration().setDisplayName("Lab in");
		// The port given in this string is read back later as the int 2575, with 0 as the default
		// if it were missing.
		input.getAdminConfiguration().setConfiguration(new ConfigurationImpl("{host=lab,port=2575}"));
		output.getAdminConfiguration().setDisplayName("Ward out");
		route.getAdminConfiguration().setDisplayName("Results");
		route.getAdminConfiguration().addInputCommunicationPoint(input);
		route.getAdminConfiguration().addOutputCommunicationPoint(output);
		route.getAdminConfiguration().addFilter(filter);
		// First filters are keyed by input point, so messages from input go first to filter, as
		// checked by getFirstFilters().get(input).
		route.getAdminConfiguration().addFirstFilters(input, new ArrayList<Destination>(Arrays.asList(filter)));
		// Route and point are linked on both sides too; with spare added below, input has two
		// receiving routes until spare is deleted.
		input.getAdminConfiguration().addReceivingRoute(route);
		spare.getAdminConfiguration().addInputCommunicationPoint(input);
		input.getAdminConfiguration().addReceivingRoute(spare);
		filter.getAdminConfiguration().setDisplayName("Pass");
		filter.getAdminConfiguration().setConfiguration(new ConfigurationImpl("{mode=all}"), repository.getVariablesMap());
		// The filter's only destination is output with no condition attached.
		filter.getAdminConfiguration().setDestinations(new ArrayList<ConditionalDestination>(
				Arrays.asList(new ConditionalDestination(output, Condition.NO_CONDITION))));

		// Lookups are expected to return the very objects created, not copies, which is why the
		// later display name change on output shows through getCommunicationPoint.
		assertSame(route, repository.getRoute(route.getID()));
		// getDestination resolves filters and communication points alike by ID.
		assertSame(filter, repository.getDestination(filter.getID()));
		assertSame(output, repository.getDestination(output.getID()));
		assertEquals("Results", repository.getRoute(route.getID()).getAdminConfiguration().getDisplayName());
		assertEquals(Arrays.asList(input), route.getAdminConfiguration().getInputCommunicationPoints());
		assertEquals(Arrays.asList(output), route.getAdminConfiguration().getOutputCommunicationPoints());
		assertEquals(Arrays.<Destination>asList(filter), route.getAdminConfiguration().getFirstFilters().get(input));
		assertSame(route, repository.getFilter(filter.getID()).getAdminConfiguration().getRoute());
		assertSame(output, filter.getAdminConfiguration().getDestinations().get(0).getDestination());
		assertEquals("all", filter.getAdminConfiguration().getFilterConfiguration().get("mode"));
		assertEquals(2575, repository.getCommunicationPoint(input.getID()).getAdminConfiguration()
				.getCommunicationPointConfiguration().getAsInt("port", 0));
		assertEquals(PointType.ID, input.getAdminConfiguration().getType().getID());
		assertSame(inbound, repository.getFolder(inbound.getID()));
		assertTrue(inbound.getAdminConfiguration().getContents().containsAll(Arrays.asList(route, input, output)));

		// The IDs from the three visitors are sorted because visit order is not asserted. Since
		// generateID counts up by one, the sorted list matches the creation order route, spare,
		// input, output, filter, and the folder is absent because only routes, points and filters
		// are visited.
		final List<Integer> visited = new ArrayList<Integer>();
		repository.visitRoutes(r -> visited.add(r.getID()));
		repository.visitCommunicationPoints(p -> visited.add(p.getID()));
		repository.visitFilters(f -> visited.add(f.getID()));
		Collections.sort(visited);
		assertEquals(Arrays.asList(route.getID(), spare.getID(), input.getID(), output.getID(), filter.getID()), visited);

		output.getAdminConfiguration().setDisplayName("Ward out 2");
		assertEquals("Ward out 2", repository.getCommunicationPoint(output.getID()).getAdminConfiguration().getDisplayName());

		// Deleting spare must mark it deleted and drop it from input's routes and from the
		// folder's contents, leaving route as input's only route.
		repository.deleteRoute(spare.getID());
		assertTrue(spare.isDeleted());
		assertEquals(Collections.singleton(route), input.getAdminConfiguration().getRoutes());
		assertFalse(inbound.getAdminConfiguration().getContents().contains(spare));

		// The definition is created as "ADT.def" but found as "adt.DEF", and a second create as
		// "adt.def" is refused, so definition names are matched without regard to case.
		DefinitionFile definition = repository.createDefinition(repository.generateID(), "ADT.def", 3, "adt.xml",
				Arrays.asList("segments.xml"), new HashMap<String, Object>());
		assertSame(definition, repository.getDefinition("adt.DEF"));
		assertEquals(3, definition.getVersion());
		assertEquals(Collections.singleton(definition), repository.getDefinitions());
		try {
			repository.createDefinition(repository.generateID(), "adt.def", 1, "other.xml",
					Collections.<String>emptyList(), new HashMap<String, Object>());
			fail();
		} catch (DefinitionCreationException expected) {
		}
		// Deleting by the original casing works, while a name never created throws
		// DefinitionFileNotFoundException.
		repository.deleteDefinition("ADT.def");
		assertTrue(definition.isDeleted());
		try {
			repository.deleteDefinition("ORU.def");
			fail();
		} catch (DefinitionFileNotFoundException expected) {
		}
	}

	@Test
	public void newComponentsGiveTheirDisplayNamesBeforeTheirFirstCommit() throws Exception {
		// Display names set on the admin configuration are expected from each component's own
		// getDisplayName at once, with nothing run in between.
		ManagedRoute route = repository.createRoute(repository.generateID());
		route.getAdminConfiguration().setDisplayName("Orders");
		ManagedFilter filter = repository.createFilter(repository.generateID(), registry.getFilterType(PassFilterType.ID), route);
		filter.getAdminConfiguration().setDisplayName("Pass");
		ManagedCommunicationPoint point = repository.createCommunicationPoint(repository.generateID(),
				registry.getCommunicationPointType(PointType.ID));
		point.getAdminConfiguration().setDisplayName("Lab in");
		ManagedFolder inbound = repository.createFolder(repository.generateID(), "Inbound");
		inbound.getAdminConfiguration().setDisplayName("Inbound");

		assertEquals("Orders", route.getDisplayName());
		assertEquals("Pass", filter.getDisplayName());
		assertEquals("Lab in", point.getDisplayName());
		assertEquals("Inbound", inbound.getDisplayName());
	}

	@Test
	public void deletingARoutePropertyTheDefinitionLacksKeepsTheDefinition() throws Exception {
		ManagedRoute route = repository.createRoute(repository.generateID());
		// The reference is taken by the definition's file name "orm.xml" and gives the route one
		// extracted property, "OrderId".
		DefinitionReference reference = repository.createDefinition(repository.generateID(), "ORM.def", 1, "orm.xml",
				Collections.<String>emptyList(), new HashMap<String, Object>()).getReference("orm.xml");
		route.getAdminConfiguration().addDefinition(reference);
		route.getAdminConfiguration().defineRouteProperty(reference, "OrderId", Arrays.asList("ORM"), Arrays.asList("ORC.2"));

		// "Ward" was never defined, so deleting it must leave the definition and its "OrderId"
		// property in place.
		route.getAdminConfiguration().deleteDefinedRouteProperty(reference, "Ward", Arrays.asList("ORM"));

		assertEquals(1, route.getAdminConfiguration().getDefinitions().size());
		assertEquals(reference, route.getAdminConfiguration().getDefinitions().get(0).getDefinition());
		assertEquals("OrderId", route.getAdminConfiguration().getDefinitions().get(0).getExtractedProperties().get(0).getPropertyName());
	}

	@Test
	public void idsStayUniqueAndUnknownIdsAreNotFound() throws Exception {
		// generateID returns consecutive values, and a reservation moves the next generated ID
		// past the highest reserved one; a lower reservation does not pull it back. With first =
		// 1, the next ID is 2; reserving 11 and then 6 makes the next ID 12.
		int first = repository.generateID();
		assertEquals(first + 1, repository.generateID());
		repository.reserveID(first + 10);
		repository.reserveID(first + 5);
		assertEquals(first + 11, repository.generateID());

		// A reserved ID can be used to create a component, but the same ID cannot be used again,
		// whether for a route or for a filter, so IDs are shared across component kinds.
		ManagedRoute route = repository.createRoute(first + 10);
		try {
			repository.createRoute(first + 10);
			fail();
		} catch (InvalidRouteException expected) {
		}
		try {
			repository.createFilter(first + 10, registry.getFilterType(PassFilterType.ID), route);
			fail();
		} catch (InvalidFilterException expected) {
		}

		// first + 50 was never generated, reserved or used, so every lookup kind must throw its
		// own not-found exception.
		int unknown = first + 50;
		try {
			repository.getRoute(unknown);
			fail();
		} catch (RouteNotFoundException expected) {
		}
		try {
			repository.getCommunicationPoint(unknown);
			fail();
		} catch (CommunicationPointNotFoundException expected) {
		}
		try {
			repository.getFilter(unknown);
			fail();
		} catch (FilterNotFoundException expected) {
		}
		try {
			repository.getFolder(unknown);
			fail();
		} catch (FolderNotFoundException expected) {
		}
		try {
			// getDestination reports an unknown ID with the general ComponentNotFoundException
			// rather than a route or point specific one.
			repository.getDestination(unknown);
			fail();
		} catch (ComponentNotFoundException expected) {
		}
	}

	/** A communication point module as a plug-in would register it; its points do nothing. */
	static class PointType implements CommunicationPointType {

		/**
		 * The key by which the test looks this type up in the registry.
		 */
		static final String ID = "test.point";

		public String getID() { return ID; }
		public String getDisplayName() { return "Test point"; }
		public List<String> getPropertyList() { return Collections.emptyList(); }
		public ClassLoader getClassLoader() { return PointType.class.getClassLoader(); }

		/**
		 * Each instance ignores its configuration and cleans up nothing.
		 */
		public CommunicationPoint createInstance(CommunicationPointInfo info) {
			return new CommunicationPoint() {
				public void configure(CommunicationPointConfiguration configuration) { }
				public void cleanup() { }
			};
		}
	}

	/** A filter module that passes every message on. */
	static class PassFilterType implements FilterType {

		static final String ID = "test.pass";

		/**
		 * Kept only so getRegistry can return the registry the type was built with.
		 */
		private final ComponentTypeRegistry registry;

		PassFilterType(ComponentTypeRegistry registry) { this.registry = registry; }

		public String getID() { return ID; }
		public String getDisplayName() { return "Pass"; }
		public List<String> getPropertyList() { return Collections.emptyList(); }
		public ComponentTypeRegistry getRegistry() { return registry; }
		public ClassLoader getClassLoader() { return PassFilterType.class.getClassLoader(); }

		/**
		 * Each instance ignores its configuration and has nothing to delete.
		 */
		public Filter createInstance(FilterInfo info) {
			return new Filter() {
				public void configure(com.ixtero.rhapsody.module.Configuration configuration) { }
				public void delete() { }
			};
		}
	}

}
