package com.ixtero.rhapsody.configuration.temp.persistence.files;

import com.ixtero.rhapsody.security.SecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Set;

/**
 * A store of {@link ResourceSet}s, each identified by the id of the object that owns its files.
 */
public interface FileStore {

    File getFile(int resourceSetId, String path) throws SecurityException, FileNotFoundException;

    Set<? extends ResourceSet> getAllResourceSets();

    ResourceSet getResourceSet(int id);

    ClassLoader createResourceClassLoader(int resourceSetId, ClassLoader parent);
}
