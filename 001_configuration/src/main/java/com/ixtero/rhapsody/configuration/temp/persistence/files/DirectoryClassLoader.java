/*
 * Loads classes and resources for code kept in one directory: loose class files and plain
 * resources are looked up in the directory first, then in each jar or zip archive through its own
 * loader, in the order the archives were added. Archives found at construction are registered at
 * once, and addJarFile and removeJarFile change the list later; the copy-on-write list lets
 * lookups iterate over a snapshot while it changes.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads classes and resources from a directory, and from the jar files in it or added to it.
 */
public class DirectoryClassLoader extends ClassLoader {
    private final File directory;
    private final List<ZipClassLoader> jarLoaders = new CopyOnWriteArrayList<ZipClassLoader>();

    public DirectoryClassLoader(final ClassLoader parent, final File directory) throws IOException {
        super(parent);
        this.directory = directory;

        // listFiles gives null for a missing or unreadable directory, leaving the loader with no
        // archives; the extension test ignores case, so "LIB.JAR" counts.
        final File[] files = directory.listFiles();
        if (files != null) {
            for (final File file : files) {
                final String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".jar") || name.endsWith(".zip"))) {
                    addJarFile(file);
                }
            }
        }
    }

    /**
     * Adds the classes and resources of a jar file, in place of those it held when added before.
     */
    public void addJarFile(final File jarFile) throws IOException {
        // The new loader is built before the old one is removed, so an archive that fails to open
        // throws here and keeps its earlier loader in place.
        final ZipClassLoader jarLoader = new ZipClassLoader(jarFile, this);
        removeJarFile(jarFile);
        jarLoaders.add(jarLoader);
    }

    public void removeJarFile(final File jarFile) {
        // Matches by File.equals, which compares path names, so an archive must be removed or
        // replaced under the same path it was added with.
        jarLoaders.removeIf(jarLoader -> jarLoader.getFile().equals(jarFile));
    }

    /**
     * Package-visible because defineClass is protected, so other classes of this package can
     * define classes with this loader as their defining loader.
     */
    Class<?> defineEmbeddedClass(final String name, final byte[] b, final int off, final int len) {
        return defineClass(name, b, off, len);
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        // A binary name maps to a path under the directory: "com.a.B" is looked for as
        // com/a/B.class.
        final File classFile = new File(directory, name.replace('.', File.separatorChar) + ".class");
        if (classFile.isFile()) {
            try {
                final byte[] bytes = Files.readAllBytes(classFile.toPath());
                return defineClass(name, bytes, 0, bytes.length);
            } catch (final IOException exception) {
                throw new ClassNotFoundException(name, exception);
            }
        }
        // Reached only when no loose class file exists; an unreadable loose file fails at once
        // without trying the archives.
        for (final ZipClassLoader jarLoader : jarLoaders) {
            try {
                return jarLoader.findClass(name);
            } catch (final ClassNotFoundException exception) {
                // not in this jar
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(final String name) {
        final List<URL> resources = findAllResources(name);
        return resources.isEmpty() ? null : resources.get(0);
    }

    @Override
    protected Enumeration<URL> findResources(final String name) {
        return Collections.enumeration(findAllResources(name));
    }

    private List<URL> findAllResources(final String name) {
        final List<URL> resources = new ArrayList<URL>();
        final File file = new File(directory, name);
        if (file.isFile()) {
            try {
                resources.add(file.toURI().toURL());
            } catch (final MalformedURLException exception) {
                // a file always has a URL
            }
        }
        for (final ZipClassLoader jarLoader : jarLoaders) {
            final URL resource = jarLoader.findResource(name);
            if (resource != null) {
                resources.add(resource);
            }
        }
        return resources;
    }

    @Override
    public InputStream getResourceAsStream(final String name) {
        // The superclass asks the parent and then findResource; only if that yields nothing is
        // each archive loader asked for a stream, stopping at the first found.
        InputStream resource = super.getResourceAsStream(name);
        for (final Iterator<ZipClassLoader> iterator = jarLoaders.iterator(); resource == null && iterator.hasNext();) {
            resource = iterator.next().getZipResourceAsStream(name);
        }
        return resource;
    }
}
