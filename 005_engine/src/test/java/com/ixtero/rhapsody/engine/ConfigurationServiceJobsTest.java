package com.ixtero.rhapsody.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.configuration.repository.CustomLibraryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration service's jobs from the engine's start, as far as the hidden names let them run: the workspace
 * load, the commit, the key store and the auxiliary files stop at them; the backup and the custom
 * library loader's name checks run.
 */
public class ConfigurationServiceJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theWorkspaceIsBackedUpAndCustomLibrariesKeepToTheirDirectory() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		try {
			File saved = new File(data, "workspace/12/a.txt");
			saved.getParentFile().mkdirs();
			Files.write(saved.toPath(), "saved".getBytes());
			File backup = new File(folder.getRoot(), "backup.zip");
			engine.getConfigurationService().backup(backup);
			String content = null;
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(backup))) {
				for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
					if (entry.getName().equals("12/a.txt")) {
						content = new String(in.readAllBytes());
					}
				}
			}
			assertEquals("saved", content);

			CustomLibraryLoader libraries = engine.getCustomLibraryLoader();
			File outside = folder.newFile("outside.jar");
			try {
				libraries.addCustomLibraryJar("../outside.jar", new byte[1]);
				fail();
			} catch (IOException expected) {
			}
			try {
				libraries.getLibraryJar("../outside.jar");
				fail();
			} catch (IOException expected) {
			}
			try {
				libraries.deleteCustomLibraryJar("../outside.jar");
				fail();
			} catch (IllegalArgumentException expected) {
			}
			assertTrue(outside.exists());
		} finally {
			engine.stop();
		}
	}
}
