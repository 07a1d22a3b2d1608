/*
 * Checks that the directory class loader defines a class itself from a .class file in its
 * directory. The test copies Probe's compiled file from its own class path to the matching package
 * path under the folder. It then builds the loader with null as the first argument and checks
 * which loader defined the loaded class.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryClassLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An empty public nested class whose compiled file serves as the class to load.
     */
    public static class Probe {
    }

    @Test
    public void loadsAClassFromItsDirectory() throws Exception {
        // The binary name of a nested class keeps its $, so the path ends in
        // DirectoryClassLoaderTest$Probe.class.
        final String path = Probe.class.getName().replace('.', '/') + ".class";
        final File classFile = new File(folder.getRoot(), path);
        classFile.getParentFile().mkdirs();
        try (InputStream in = Probe.class.getClassLoader().getResourceAsStream(path)) {
            Files.copy(in, classFile.toPath());
        }

        final DirectoryClassLoader loader = new DirectoryClassLoader(null, folder.getRoot());

        // assertSame on the defining loader shows the class came from the directory, not from the
        // loader that loaded the test.
        assertSame(loader, loader.loadClass(Probe.class.getName()).getClassLoader());
    }
}
