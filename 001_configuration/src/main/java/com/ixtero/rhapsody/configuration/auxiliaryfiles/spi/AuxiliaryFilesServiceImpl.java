/*
 * Resolves auxiliary files for a component by looking up its resource set in the repository's file
 * store, keyed by the component's numeric id. The repository and a temporary folder are injected
 * through the set callbacks and cleared to null by the unset callbacks, so the lookup methods
 * depend on both being bound first. A missing resource set makes the file lookups throw
 * FileNotFoundException, while the directory lookup falls back to the temporary folder. Opening a
 * file wraps the resolved File in a FileInputStream, and class loader creation is passed straight
 * to the file store.
 */
package com.ixtero.rhapsody.configuration.auxiliaryfiles.spi;

import com.ixtero.rhapsody.configuration.auxiliaryfiles.AuxiliaryFilesService;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.ConfigurationService;
import com.ixtero.rhapsody.configuration.temp.persistence.files.ResourceSet;
import com.ixtero.rhapsody.initialisation.InitialisationService;
import com.ixtero.rhapsody.module.ComponentInfo;
import com.ixtero.rhapsody.security.SecurityException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Auxiliary File service specifies an interface for accessing auxiliary files added to a 
 * configuration and module. It provides a set of resources for executing {@link ComponentInfo}.
 */
public class AuxiliaryFilesServiceImpl implements AuxiliaryFilesService {
   /**
    * Fallback directory returned by getAuxiliaryFileDirectory when a component has no resource
    * set; null while no initialisation service is bound.
    */
   private File tmpFolder;

   /**
    * Source of the file store used by every lookup; null while no configuration service is bound,
    * so lookups then fail with a NullPointerException.
    */
   private Repository repository;
 
   protected void setInitialisationService(InitialisationService initialisationService) {
      tmpFolder = initialisationService.getDirectory(STRINGS[4], STRINGS[3]);
      // Creates the folder and any missing parents at bind time, so the fallback directory can
      // exist before its first use.
      tmpFolder.mkdirs();
   }

   protected void unsetInitialisationService(InitialisationService initialisationService) {
      tmpFolder = null;
   }

   protected void setConfigurationService(ConfigurationService configurationService) {
      repository = configurationService.getRepository();
   }

   protected void unsetConfigurationService(ConfigurationService configurationService) {
      repository = null;
   }

   @Override
   public InputStream openAuxiliaryFile(ComponentInfo info, String name)
         throws FileNotFoundException, SecurityException {
      // The caller owns the returned stream and must close it; FileNotFoundException comes either
      // from a missing resource set or from FileInputStream when the resolved file cannot be
      // opened.
      return new FileInputStream(getAuxiliaryFile(info, name));
   }

   @Override
   public File getAuxiliaryFile(ComponentInfo info, String name)
         throws FileNotFoundException, SecurityException {
      ResourceSet fileset = getResourceSet(info);
      // Decimal form of the id, used as the start of the whole-name pattern tested by matches.
      String idStr = Integer.toString(info.getId());
      // strip a leading component id prefix from the name
      if (name.matches(idStr + STRINGS[2])) {
         // Drops the id digits plus the one character after them, so for id 12 the first three
         // characters are removed.
         name = name.substring(idStr.length() + 1);
      }
      return fileset.getFile(name);
   }

   @Override
   public File getAuxiliaryFileDirectory(ComponentInfo info) throws FileNotFoundException {
      // Unlike getResourceSet, a missing set is not an error here and yields the temporary folder
      // instead.
      ResourceSet fileset = repository.getFileStore().getResourceSet(info.getId());
      if (fileset == null) {
         return tmpFolder;
      }
      return fileset.getParentDirectory();
   }

   private ResourceSet getResourceSet(ComponentInfo info) throws FileNotFoundException {
      ResourceSet fileset = repository.getFileStore().getResourceSet(info.getId());
      if (fileset == null) {
         throw new FileNotFoundException(STRINGS[1] + info.getId() + STRINGS[0]);
      }
      return fileset;
   }

   @Override
   public ClassLoader createAuxiliaryFileClassLoader(ComponentInfo info, ClassLoader parent) {
      // Does not check for a missing resource set first; that case is left to the file store.
      return repository.getFileStore().createResourceClassLoader(info.getId(), parent);
   }
   
   // encoded string constants, decoded once at class initialisation
   private static final String[] STRINGS;
   static {
      String[] encoded = { "", "", "", "", "" };
      STRINGS = new String[encoded.length];
      // Each string is decoded on its own, and every character is XORed with a key picked by its
      // index modulo 5, so the key sequence repeats every five characters.
      for (int k = 0; k < encoded.length; k++) {
         char[] chars = encoded[k].toCharArray();
         for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
               case 0:
                  key = 78;
                  break;
               case 1:
                  key = 113;
                  break;
               case 2:
                  key = 77;
                  break;
               case 3:
                  key = 90;
                  break;
               default:
                  key = 23;
                  break;
            }
            chars[i] = (char) (chars[i] ^ key);
         }
         // Interned so that equal decoded strings share a single instance.
         STRINGS[k] = new String(chars).intern();
      }
   }

}
