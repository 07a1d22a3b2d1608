/*
 * Tracks which files one object owns under a directory: load walks the directory to rebuild the
 * path set, and getFile hands out only files that pass the containment check and appear in that
 * set, so lookups find nothing before load has run.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangedObjectType;
import com.ixtero.rhapsody.security.SecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

/**
 * The files kept in one directory for one object, by their paths relative to that directory.
 */
public abstract class ResourceSet {
    protected final int id;
    /**
     * The set given by the subclass is kept and returned as is; load clears and refills this same
     * instance.
     */
    protected final Set<String> filePaths;
    private final File directory;

    public ResourceSet(final int id, final Set<String> filePaths, final File directory) {
        this.id = id;
        this.filePaths = filePaths;
        this.directory = directory;
    }

    public int getID() {
        return id;
    }

    public Set<String> getFilePaths() {
        return filePaths;
    }

    public File getParentDirectory() {
        return directory;
    }

    public File getFile(final String filePath) throws SecurityException, FileNotFoundException {
        // Containment is checked before membership, so a path leaving the directory is refused
        // with a SecurityException even if it is listed.
        checkFilePathValid(filePath);
        if (!isInResourceSet(filePath)) {
            throw new FileNotFoundException(filePath + " is not in resource set " + id);
        }
        return new File(directory, filePath);
    }

    public boolean isInResourceSet(final String filePath) {
        return filePaths.contains(filePath);
    }

    /**
     * @throws SecurityException if the path leads outside the directory of the resource set
     */
    protected void checkFilePathValid(final String filePath) throws SecurityException {
        try {
            // The trailing separator keeps a sibling such as /ws/70 from passing for /ws/7, and
            // also refuses the directory itself, whose canonical path lacks it. Example: directory
            // /ws/7 with path "../8/x" resolves to /ws/8/x, which does not start with "/ws/7/".
            final String base = directory.getCanonicalPath() + File.separator;
            if (new File(directory, filePath).getCanonicalPath().startsWith(base)) {
                return;
            }
        } catch (final IOException exception) {
            // an unresolvable path is refused
        }
        throw new SecurityException("The path " + filePath + " lies outside resource set " + id);
    }

    public abstract ChangedObjectType getType();

    /**
     * Reads the paths of all the files in the directory, and in its subdirectories.
     */
    public void load() throws ConfigurationException {
        filePaths.clear();
        addFilePaths(directory);
    }

    private void addFilePaths(final File parent) throws ConfigurationException {
        final File[] files = parent.listFiles();
        // A missing or unreadable directory at any depth fails the load, leaving the paths
        // gathered so far in the set.
        if (files == null) {
            throw new ConfigurationException("Cannot list the files of " + parent);
        }
        for (final File file : files) {
            if (file.isDirectory()) {
                addFilePaths(file);
            } else {
                // Paths are stored relative to the top directory with the platform separator, for
                // example "lib/a.jar", and isInResourceSet needs exactly that form.
                filePaths.add(directory.toPath().relativize(file.toPath()).toString());
            }
        }
    }
}
