package com.ixtero.rhapsody.configuration.repository;

import com.ixtero.rhapsody.configuration.temp.persistence.files.DirectoryClassLoader;
import com.ixtero.rhapsody.initialisation.InitialisationService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link CustomLibraryLoader}.
 */
public class CustomLibraryLoaderImpl extends DirectoryClassLoader implements CustomLibraryLoader {

    /**
     * Contains the list of custom libraries.
     */
    private final Map<String, Long> customLibraries = new HashMap<String, Long>();

    /**
     * The library directory.
     */
    private final File libDir;

    /**
     * Constructor.
     * @param classLoader the class loader.
     * @param initService the initialisation service.
     * @throws IOException an error occurred accessing the files in the engine.
     */
    public CustomLibraryLoaderImpl(InitialisationService initService, ClassLoader classLoader) throws IOException {
        super(classLoader, initService.getDirectory(strings[2], strings[1]));

        libDir = initService.getDirectory(strings[2], strings[1]);

        // Put the current files in the map.
        libDir.mkdirs();
        for (File file : libDir.listFiles()) {
            customLibraries.put(file.getName(), file.lastModified());
        }
    }
    
    @Override
    public void addCustomLibraryJar(String fileName, byte[] jar) throws IOException {
        File customLibraryJarFile = new File(libDir, fileName);
        if (!isInLibDir(customLibraryJarFile)) {
            throw new IOException("Invalid library file name: " + fileName);
        }
        RandomAccessFile raFile = new RandomAccessFile(customLibraryJarFile, strings[0]);
        try {
            raFile.write(jar);
            raFile.setLength(jar.length);
        } finally {
            raFile.close();
        }
        customLibraries.put(customLibraryJarFile.getName(), customLibraryJarFile.lastModified());
        addJarFile(customLibraryJarFile);
    }

    @Override
    public void deleteCustomLibraryJar(String fileName) {
        File customLibraryJarFile = new File(libDir, fileName);
        if (!isInLibDir(customLibraryJarFile)) {
            throw new IllegalArgumentException("Invalid library file name: " + fileName);
        }
        customLibraryJarFile.delete();
        customLibraries.remove(customLibraryJarFile.getName());
        removeJarFile(customLibraryJarFile);
    }

    @Override
    public byte[] getLibraryJar(String libraryName) throws IOException {
        File libFile = new File(libDir, libraryName);
        if (!isInLibDir(libFile)) {
            throw new IOException("Invalid library file name: " + libraryName);
        }
        byte[] buffer = new byte[(int) libFile.length() + 1];
        // A status byte precedes the file contents in the buffer.
        buffer[0] = 0;
        int bufferPos = 1;
        RandomAccessFile rafile = new RandomAccessFile(libFile, "");
        try {
            // read into buffer in 8k chunks
            // provide buffer, start index within buffer, and number to read
            // returns number of bytes read
            // keep reading until we reach the end of the buffer
            while (bufferPos < buffer.length) {
                int bytesLeft = buffer.length - bufferPos;
                int bytesToRead = Math.min(bytesLeft, 8 * 1024);
                int bytesRead = rafile.read(buffer, bufferPos, bytesToRead);
                if (bytesRead == -1) {
                    break;
                }
                bufferPos += bytesRead;
            }
        } finally {
            rafile.close();
        }
        return buffer;
    }

    /**
     * Check that a file lies directly or indirectly within the library directory.
     * @param file the file to check.
     * @return true if the file is inside the library directory.
     */
    private boolean isInLibDir(File file) {
        try {
            String base = libDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public long lastModified(final String fileName) {
        return customLibraries.get(fileName);
    }

    /**
     * get {@link #customLibraries}.
     * @return a Map of the libraries and their timestamp.
     */
    public Map<String, Long> listContents() {
        return customLibraries;
    }

    /**
     * Backup all custom lib jar files.
     * @param backupDirectory the directory to backup the files into.
     * @throws IOException if a problem occurs.
     */
    public void backup(File backupDirectory) throws IOException {
        File destinationDirectory = new File(backupDirectory, strings[3]);
        
        destinationDirectory.mkdirs();

        for (File sourceFile : libDir.listFiles()) {
            RandomAccessFile sourceRAFile = new RandomAccessFile(sourceFile, "");
            try {
                RandomAccessFile destinationRAFile = new RandomAccessFile(new File(destinationDirectory,
                        sourceFile.getName()), strings[0]);
                try {
                    sourceRAFile.getChannel().transferTo(0, sourceRAFile.length(), destinationRAFile.getChannel());
                    destinationRAFile.setLength(sourceRAFile.length());
                } finally {
                    destinationRAFile.close();
                }
            } finally {
                sourceRAFile.close();
            }
        }
    }

    /**
     * Decoded string constants.
     */
    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Decode a string by XOR-ing each character with a repeating five-value key.
     * @param encoded the encoded string.
     * @return the decoded, interned string.
     */
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        for (int n = 0; n < cs.length; n++) {
            int key;
            switch (n % 5) {
            case 0:
                key = 18;
                break;
            case 1:
                key = 11;
                break;
            case 2:
                key = 112;
                break;
            case 3:
                key = 4;
                break;
            default:
                key = 77;
                break;
            }
            cs[n] = (char) (cs[n] ^ key);
        }
        return new String(cs).intern();
    }

}
