package com.ixtero.rhapsody.configuration.repository;

import java.io.IOException;
import java.util.Map;

/**
 * Loads custom libraries.
 */
public interface CustomLibraryLoader {
        /**
         * Add the specified jar to the file store.
         * @param fileName the name of the file.
         * @param jar Contents of the file as a byte array.
         * @throws IOException an error occurred saving the file.
         */
        public void addCustomLibraryJar(String fileName, byte[] jar) throws IOException;

        /**
         * Delete the specified jar from the file store.
         * @param fileName the name of the file.
         */
        public void deleteCustomLibraryJar(String fileName);

        /**
         * gets the content for a jar with specified name.
         * @param libraryName the name of the jar.
         * @return a byte array representing the file.
         * @throws IOException an error occurred loading the file.
         */
        public byte[] getLibraryJar(String libraryName) throws IOException;

        /**
         * Get the time stamp of when a custom jar file was last modified.
         * @param fileName the name of the file.
         * @return the time stamp.
         */
        public long lastModified(String fileName);

        /**
         * get the map of custom libraries.
         * @return a map of the jar files and its timestamp.
         */
        public abstract Map<String, Long> listContents();

}
