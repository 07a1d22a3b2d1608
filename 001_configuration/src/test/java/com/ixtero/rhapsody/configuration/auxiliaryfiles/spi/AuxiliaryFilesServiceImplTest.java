/*
 * Checks that the auxiliary files service finds a component's files through the repository's file
 * store, and falls back to a temporary folder for a component that has none. The setup writes one
 * file under the store directory for component 12 and loads the store. It then hands the store to
 * a repository and wires the service to that repository through a minimal configuration service.
 * The initialisation service returns the same temporary path for every area and name, so component
 * 12 has files and component 13 has none.
 */
package com.ixtero.rhapsody.configuration.auxiliaryfiles.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.repository.SimpleRepository;
import com.ixtero.rhapsody.configuration.temp.persistence.ConfigurationService;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.configuration.temp.persistence.files.AuxiliaryFileStore;
import com.ixtero.rhapsody.initialisation.InitialisationService;
import com.ixtero.rhapsody.module.ComponentInfo;
import com.ixtero.rhapsody.notification.spi.NotificationServiceImpl;
import com.ixtero.rhapsody.security.SecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The auxiliary files service over a repository given a file store, as a workspace load gives it one, and a
 * temporary folder of the test's own (the engine's names for it are hidden).
 */
public class AuxiliaryFilesServiceImplTest
{
	/**
	 * Gives each test a fresh root folder, which JUnit deletes afterwards, so the store directory
	 * and the temporary path never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Root of the file store; a component's files sit under a subdirectory named by its id, such
	 * as files/12 for component 12.
	 */
	private File files;
	/**
	 * The path handed back for every directory request; the setup never creates it, so the tests
	 * compare it only as a path.
	 */
	private File temporary;
	private AuxiliaryFilesServiceImpl service;

	/**
	 * Builds a component with only an id and a name made from it, e.g. id 12 gives the name
	 * component12; loggers come from log4j by that name or by the given category.
	 */
	static ComponentInfo component(final int id)
	{
		return new ComponentInfo() {
			public int getId() { return id; }
			public String getName() { return "component" + id; }
			public Logger getLogger() { return Logger.getLogger(getName()); }
			public Logger getLogger(String category) { return Logger.getLogger(category); }
		};
	}

	@Before
	public void bind() throws Exception
	{
		files = folder.newFolder("files");
		temporary = new File(folder.getRoot(), "temporary");
		// The file must exist before the store loads, so that the load finds a resource set for
		// component 12.
		File file = new File(files, "12/conf/a.txt");
		// Files.write does not create parent directories, so files/12/conf is made first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hello".getBytes());
		final InitialisationService initialisation = new InitialisationService() {
			public File getDirectory(String area, String name) { return temporary; }
			public int getHttpPort() { return 0; }
			public int getHttpsPort() { return 0; }
		};
		final SimpleRepository repository = new SimpleRepository(initialisation, new NotificationServiceImpl(), new ChangeRecordFactory(),
			DocumentBuilderFactory.newInstance(), null);
		// Loaded before the repository gets it, so component 12's directory is in place when the
		// service first asks.
		AuxiliaryFileStore store = new AuxiliaryFileStore(files, null);
		store.load();
		repository.setFileStore(store);
		service = new AuxiliaryFilesServiceImpl();
		service.setInitialisationService(initialisation);
		// commit and backup throw, so a test fails at once if the service reaches either of them.
		service.setConfigurationService(new ConfigurationService() {
			public int commit(String log, String userId) { throw new UnsupportedOperationException(); }
			public void backup(File file) { throw new UnsupportedOperationException(); }
			public IdConverter getIdConverter() { return repository.getIdConverter(); }
			public Repository getRepository() { return repository; }
		});
	}

	@Test
	public void aComponentsFilesComeFromItsResourceSet() throws Exception
	{
		// The relative path conf/a.txt is resolved against component 12's directory, giving
		// files/12/conf/a.txt.
		assertEquals(new File(files, "12/conf/a.txt"), service.getAuxiliaryFile(component(12), "conf/a.txt"));
		try (InputStream in = service.openAuxiliaryFile(component(12), "conf/a.txt"))
		{
			assertEquals("hello", new String(in.readAllBytes()));
		}
		assertEquals(new File(files, "12"), service.getAuxiliaryFileDirectory(component(12)));
	}

	@Test
	public void aComponentWithoutFilesHasOnlyTheTemporaryFolderAndNoPathLeavesAResourceSet() throws Exception
	{
		// Component 13 has no resource set, so its directory is the initialisation service's
		// temporary path.
		assertEquals(temporary, service.getAuxiliaryFileDirectory(component(13)));
		try
		{
			// A file asked of a component with no resource set is expected to fail with
			// FileNotFoundException.
			service.getAuxiliaryFile(component(13), "conf/a.txt");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		try
		{
			// ../x.txt would resolve to files/x.txt, outside component 12's directory, so the
			// rhapsody SecurityException is expected rather than a path.
			service.getAuxiliaryFile(component(12), "../x.txt");
			fail();
		}
		catch (SecurityException expected)
		{
		}
	}
}
