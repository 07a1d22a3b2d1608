package com.ixtero.rhapsody.configuration.spi;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.ConfigurationProperties;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides configuration utilities.
 * 
 */
public class ConfigurationUtils {

    private static final String[] T;
    static {
        T = new String[] {
            decode( "" ),
            decode( "" ),
            decode( "" ),
            decode( "" ),
            decode( "" ),
            decode( "" ),
            decode( "" ),
            decode( "" ),
            decode( "" )
        };
    }

    private ConfigurationUtils() {}

    /**
     * Decodes a message text stored in XOR-encoded form
     * 
     * @param encoded the encoded text
     * @return the decoded text
     */
    private static String decode( final String encoded ) {
        char[] chars = encoded.toCharArray();
        for( int i = 0; i < chars.length; i++ ) {
            int key;
            switch( i % 5 ) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 38;
            }
            chars[i] = (char) ( chars[i] ^ key );
        }
        return new String( chars ).intern();
    }

    /**
     * Checks that a directory exists, creating it if it doesn't exists
     * 
     * @param directory the directory
     * @return the directory (convenience)
     * @throws java.io.IOException - if an i/o problem occurs
     */
    public static File checkDirectoryExists( final File directory ) throws IOException {
        if( !directory.exists() ) {
            if( directory.getParentFile() != null ) {
                checkDirectoryExists( directory.getParentFile() );
            }
            boolean result = directory.mkdir();
            if( !result ) {
                throw new IOException( T[6] + directory + "" );
            }
        }
        else {
            if( !directory.isDirectory() && directory.isFile() ) {
                throw new IOException( T[8] + directory + T[5] );
            }
            if( !directory.isDirectory() ) {
                throw new IOException( T[8] + directory + T[7] );
            }
        }
        return directory;
    }

    /**
     * Deletes the given directory, recursively from the file system
     * 
     * @param directory the directory
     * @throws java.io.IOException - if an i/o problem occurs
     */
    public static void deleteDirectory( final File directory ) throws IOException {
        if( !directory.isDirectory() ) {
            throw new IOException( "" + directory + T[2] );
        }
        File[] entries = directory.listFiles();
        for( int i = 0; i < entries.length; i++ ) {
            if( entries[i].isDirectory() ) {
                deleteDirectory( entries[i] );
            }
            else if( !entries[i].delete() ) {
                throw new IOException( T[1] + directory.getPath() + T[3] );
            }
        }
        boolean result = directory.delete();
        if( !result ) {
            throw new IOException( T[0] + directory.getPath() + T[3] );
        }
    }

    /**
     * Stores the {@link ConfigurationProperties} into a properties file
     * 
     * @param configurationProperties the {@link ConfigurationProperties} to store
     * @param propertiesFile the properties file
     * @throws java.io.IOException if an i/o error occurs
     */
    public static void storeProperties( final ConfigurationProperties configurationProperties, final File propertiesFile ) throws IOException {
        FileOutputStream fos = new FileOutputStream( propertiesFile, false );
        try {
            configurationProperties.store( fos );
        }
        finally {
            fos.close();
        }
    }

    /**
     * Loads from the {@link ConfigurationProperties} from a properties file
     * 
     * @param propertiesFile the properties file
     * @return the properties
     * @throws ConfigurationException if a configuration validation error occurs
     * @throws java.io.IOException if an i/o error occurs
     */
    public static ConfigurationProperties loadProperties( final File propertiesFile ) throws ConfigurationException, IOException {
        ConfigurationProperties configurationProperties = new ConfigurationProperties();
        InputStream in = new BufferedInputStream( new FileInputStream( propertiesFile ) );
        try {
            configurationProperties.load( in );
        }
        finally {
            in.close();
        }
        return configurationProperties;
    }

    /**
     * Converts the set of properties into the raw byte form of the properties file they are equivalent to
     * 
     * @param configurationProperties the {@link ConfigurationProperties}
     * @return byte array of property file contents
     * @throws com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordGenerationException if properties
     *             can't be
     *             converted to a change record
     */
    public static byte[] convertPropertiesToBytes( final ConfigurationProperties configurationProperties ) throws ChangeRecordGenerationException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            configurationProperties.store( byteArrayOutputStream );
        }
        catch( IOException e ) {
            throw new ChangeRecordGenerationException( T[4], e );
        }
        return byteArrayOutputStream.toByteArray();
    }
}
