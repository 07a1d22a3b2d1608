/*
 * Keeps an in-memory map from integer id to resource set, filled by load() from the numbered
 * subdirectories of one parent directory, and answers file and class-loader requests against it.
 * Subclasses supply the concrete resource set through createResourceSetImpl, and createResourceSet
 * registers each set it creates under its id. load() must run before lookups return anything,
 * since getFile and createResourceClassLoader both read the map through getResourceSet. Class
 * loaders built here chain the caller's loader, the set's directory and the shared library loader.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import com.ixtero.rhapsody.configuration.ConfigurationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AbstractFileStore<T extends ResourceSet> implements FileStore {
    private static final Logger LOG = Logger.getLogger(AbstractFileStore.class);

    // Encoded string table, decoded once at class initialisation
    private static final String[] STRINGS = decodeAll("", "", "", "", "", "", "");

    /**
     * Keyed by the integer parsed from each directory name; a later directory with the same number
     * replaces the earlier entry, e.g. "7" and "007" both give id 7.
     */
    private final Map<Integer, T> resourceSets;

    private final File parentDirectory;
    private final DirectoryClassLoader libraryLoader;

    public AbstractFileStore(final File parentDirectory, final DirectoryClassLoader libraryLoader) {
        this.parentDirectory = parentDirectory;
        this.libraryLoader = libraryLoader;

        resourceSets = new HashMap<>();
    }

    /**
     * XORs each character with a five-character key, cycling the key by position (position 6 uses
     * key[1]), and interns the result; the inputs are untouched because toCharArray works on a
     * copy.
     */
    private static String[] decodeAll(final String... encoded) {
        final char[] key = { 57, 51, 70, 102, 103 };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] ^= key[position % key.length];
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    public File getFile(final int id, final String path) throws com.ixtero.rhapsody.security.SecurityException,
            FileNotFoundException {
        // A missing id ends in FileNotFoundException carrying the id; otherwise resolving the path
        // is left to the resource set.
        final ResourceSet resourceSet = getResourceSet(id);
        if (resourceSet == null) {
            throw new FileNotFoundException(STRINGS[1] + id);
        }

        return resourceSet.getFile(path);
    }

    @Override
    public Set<T> getAllResourceSets() {
        // Returns a new set, so callers can change it without touching the map.
        return new HashSet<T>(resourceSets.values());
    }

    @Override
    public T getResourceSet(final int id) {
        return resourceSets.get(id);
    }

    @Override
    public ClassLoader createResourceClassLoader(final int id, final ClassLoader parentClassLoader) {
        // With a null parent nothing is built and the null is returned as it came in.
        if (parentClassLoader != null) {
            final ResourceSet resourceSet = getResourceSet(id);
            if (resourceSet != null) {
                final File auxiliaryFileDirectory = resourceSet.getParentDirectory();
                try {
                    return AccessController.doPrivileged(new PrivilegedExceptionAction<ClassLoader>() {
                        public ClassLoader run() throws IOException {
                            // Lookup order in the result is the parent first, then a
                            // DirectoryClassLoader over the set's directory, whose own parent
                            // tries the parent again and then the library loader. doPrivileged
                            // lets the loader creation run with this code's permissions under a
                            // security manager.
                            return new AuxiliaryFileClassLoader(parentClassLoader, new DirectoryClassLoader(new AuxiliaryFileClassLoader(parentClassLoader, libraryLoader), auxiliaryFileDirectory));
                        }
                    });
                } catch (final PrivilegedActionException exception) {
                    // An IOException from an AuxiliaryFileClassLoader constructor, for instance
                    // when its reflection setup fails, arrives wrapped here; the caller's loader
                    // is then used unchanged.
                    LOG.warn(STRINGS[0] + id, exception);
                    return parentClassLoader;
                }
            }
            // Reached when no resource set exists for the id, so only the shared library loader is
            // added behind the parent.
            try {
                return AccessController.doPrivileged(new PrivilegedExceptionAction<ClassLoader>() {
                    public ClassLoader run() throws IOException {
                        return new AuxiliaryFileClassLoader(parentClassLoader, libraryLoader);
                    }
                });
            } catch (final PrivilegedActionException exception) {
                LOG.warn(STRINGS[0] + id, exception);
            }
        }
        return parentClassLoader;
    }


    public void load() throws ConfigurationException {
        // Clearing first means a reload drops sets whose directories have gone.
        resourceSets.clear();
        for (final File file : parentDirectory.listFiles()) {
            if (file.isDirectory()) {
                // Empty directories are skipped silently, while any plain file among the entries
                // aborts the whole load.
                if (file.listFiles().length == 0) {
                    continue;
                }
            } else {
                throw new ConfigurationException(STRINGS[3] + file.getName() + STRINGS[4]);
            }

            final int id;
            final String name = file.getName();
            try {
                // Integer.parseInt accepts a sign and leading zeros, so "-3" and "007" give ids -3
                // and 7; "abc" or a number beyond int range fails.
                id = Integer.parseInt(name);
            } catch (final NumberFormatException exception) {
                throw new ConfigurationException(STRINGS[3] + file.getName() + STRINGS[2]);
            }

            // createResourceSet has already put the set in the map, so a failed load must remove
            // it again; a failing set is logged and skipped rather than stopping the loop.
            final ResourceSet resourceSet = createResourceSet(id, file);
            try {
                resourceSet.load();
            } catch (final ConfigurationException exception) {
                LOG.warn(STRINGS[6] + id + STRINGS[5], exception);
                resourceSets.remove(id);
            }
        }
    }

    public File getParentDirectory() {
        return parentDirectory;
    }

    protected abstract T createResourceSetImpl(int id, File directory);


    /**
     * Final, so subclasses cannot change the registration step that follows creation.
     */
    final T createResourceSet(final int id, final File directory) {
        final T newResourceSet = createResourceSetImpl(id, directory);

        resourceSets.put(id, newResourceSet);
        return newResourceSet;
    }
}
