package com.ixtero.rhapsody.configuration.auxiliaryfiles;

import com.ixtero.rhapsody.module.ComponentInfo;
import com.ixtero.rhapsody.security.SecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Auxiliary File service specifies an interface for accessing auxiliary files added to a
 * configuration and module. It provides a set of resources for executing {@link ComponentInfo}.
 */

public interface AuxiliaryFilesService {

   public InputStream openAuxiliaryFile(ComponentInfo info, String name)
         throws FileNotFoundException, SecurityException;

   public File getAuxiliaryFile(ComponentInfo info, String name)
         throws FileNotFoundException, SecurityException;

   public File getAuxiliaryFileDirectory(ComponentInfo info)
         throws FileNotFoundException;

   /**
    * Returns a ClassLoader that will scan all configuration auxiliary files as classpath files.
    */
   public ClassLoader createAuxiliaryFileClassLoader(ComponentInfo info, ClassLoader parent);

}
