/*
 * Checks that the custom library loader lists the jars in the directory its initialisation service
 * gives, keyed by file name with each file's last-modified time as value. Deleting a jar removes
 * both the file and its entry in the listing.
 */
package com.ixtero.rhapsody.configuration.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtero.rhapsody.initialisation.InitialisationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The custom library loader over a library directory of the test's own (the engine's names for it are hidden).
 */
public class CustomLibraryLoaderImplTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Any area and name resolve to the given directory, so the loader's library directory is the
	 * folder the test created; the test's class loader is passed as the second argument.
	 */
	private CustomLibraryLoaderImpl loaderOver(final File directory) throws IOException
	{
		return new CustomLibraryLoaderImpl(new InitialisationService() {
			public File getDirectory(String area, String name) { return directory; }
			public int getHttpPort() { return 0; }
			public int getHttpsPort() { return 0; }
		}, getClass().getClassLoader());
	}

	@Test
	public void aJarInTheLibraryDirectoryIsListedUntilItIsDeleted() throws Exception
	{
		File directory = folder.newFolder();
		File jar = new File(directory, "lib.jar");
		// An empty jar is enough, since the test checks only its name and modification time;
		// closing the stream writes it out before the loader is made.
		new JarOutputStream(new FileOutputStream(jar)).close();
		CustomLibraryLoaderImpl loader = loaderOver(directory);

		// The expected value is the jar's own lastModified, read after the file was closed.
		assertEquals(Collections.singletonMap("lib.jar", jar.lastModified()), loader.listContents());
		assertEquals(jar.lastModified(), loader.lastModified("lib.jar"));

		// Deletes by file name; both the file and its listing entry should go.
		loader.deleteCustomLibraryJar("lib.jar");
		assertFalse(jar.exists());
		assertTrue(loader.listContents().isEmpty());
	}
}
