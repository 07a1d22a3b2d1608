package com.ixtero.rhapsody.configuration.temp.persistence;

import com.ixtero.rhapsody.configuration.repository.Repository;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * utility class for converting GUIDs to TA IDs and back again
 * 
 */
public class IdConverter {

    static {
        PREFIX = decode( "" );
        FILTER_GUID_PATTERN = Pattern.compile( decode( "" ) );
        GUID_PATTERN = Pattern.compile( IdConverter.GUID_REGEX );
    }

    /**
     * Regular expression string used to match a guid
     */
    public static final String GUID_REGEX = "\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}";

    /**
     * Property name used for the original GUID
     */
    public static final String GUID_PROPERTY_NAME = "_GUID";

    /**
     * Regular expression string used to match a guid or a guid used as a filter
     */
    public static final String GUID_OR_FILTER_GUID_REGEX = GUID_REGEX + "(\\/" + GUID_REGEX
            + ")?";
    /**
     * Pattern matching a filter GUID only
     */
    private static final Pattern FILTER_GUID_PATTERN;

    /**
     * Pattern matching a GUID only
     */
    private static final Pattern GUID_PATTERN;

    /**
     * The guid to id map
     */
    private final Map< String, Integer > guidToId;

    /**
     * The id to guid map
     */
    private final Map< Integer, String > idToGuid;

    /**
     * The definition name to id map
     */
    private final Map< String, Integer > definitionNameToId;

    /**
     * The parent persistence service
     */
    private final Repository repository;

    /**
     * Constructor
     * 
     * @param repository the persistence service
     */
    public IdConverter( final Repository repository ) {
        guidToId = new HashMap< String, Integer >();
        idToGuid = new HashMap< Integer, String >();
        definitionNameToId = new HashMap< String, Integer >();
        this.repository = repository;
    }

    /**
     * Method used to map a guid to an ID
     * 
     * @param guid the guid
     * @param id the TA ID
     */
    public synchronized void mapGuidToId( String guid, int id ) {
        assert !guidToId.containsKey( guid ) : PREFIX + guid;
        addMapping( guid, id );
    }

    /**
     * Method used to convert a guid to an ID
     * 
     * @param guid the TA guid
     * @return the id
     */
    public synchronized int convertGuidToId( final String guid ) {
        assert guid.matches( GUID_OR_FILTER_GUID_REGEX ) : guid;
        Integer id = guidToId.get( guid );
        if( id == null ) {
            id = repository.generateID();
            addMapping( guid, id );
        }
        return id;
    }

    /**
     * Adds to the mapping
     * 
     * @param guid the guid
     * @param id the id
     */
    private void addMapping( final String guid, final int id ) {
        guidToId.put( guid, id );
        idToGuid.put( id, guid );
    }

    /**
     * Method used to replace the GUIDs in the string with ints
     * 
     * @param input
     *            a string containing GUIDs
     * @return a string with the GUIDs replaced with ints
     */
    public String replaceGuidsWithInts( String input ) {
        final StringBuilder replacement = new StringBuilder( input );
        Matcher matcher = FILTER_GUID_PATTERN.matcher( replacement );
        int current = 0;
        while( matcher.find( current ) && matcher.end() > matcher.start() ) {
            current = matcher.start();
            final String valueToReplace = replacement.substring( current, matcher.end() );
            final Integer ID = convertGuidToId( valueToReplace );
            replacement.replace( current, matcher.end(), ID.toString() );
        }
        matcher = GUID_PATTERN.matcher( replacement );
        current = 0;
        while( matcher.find( current ) ) {
            current = matcher.start();
            final String valueToReplace = replacement.substring( current, matcher.end() );
            final Integer ID = convertGuidToId( valueToReplace );
            replacement.replace( current, matcher.end(), ID.toString() );
        }
        return replacement.toString();
    }

    /**
     * Adds a definition name to id mapping
     * 
     * @param definitionName
     *            definition name
     * @return new id
     */
    private int addDefinitionNameToIdMapping( final String definitionName ) {
        final int id = repository.generateID();
        synchronized( IdConverter.this ) {
            definitionNameToId.put( definitionName, id );
        }
        return id;
    }

    /**
     * Maps a definition name to an id
     * 
     * @param definitionName
     *            definition name
     * @param id
     *            id
     */
    public synchronized void mapDefinitionNameToId( final String definitionName, final int id ) {
        definitionNameToId.put( definitionName, id );
    }

    /**
     * Method used to convert a definition name to an id
     * 
     * @param definitionName definition name
     * @return the TA id
     */
    public synchronized int convertDefinitionNameToId( final String definitionName ) {
        Integer id = definitionNameToId.get( definitionName );
        if( id == null ) {
            return addDefinitionNameToIdMapping( definitionName );
        }
        return id;
    }

    /**
     * Method used to convert an id to a guid
     * 
     * @param id the id
     * @return the guid or null if none found
     */
    public synchronized String convertIdToGuid( final int id ) {
        return idToGuid.get( id );
    }

    /**
     * Method used to clear the maps
     */
    public synchronized void clear() {
        definitionNameToId.clear();
        guidToId.clear();
        idToGuid.clear();
    }

    /**
     * Decodes a text stored in XOR-encoded form
     * 
     * @param encoded the encoded text
     * @return the decoded text
     */
    private static String decode( final String encoded ) {
        char[] codes = encoded.toCharArray();
        // single character texts carry an extra mask on their only character
        if( codes.length == 1 ) {
            codes[0] ^= 0x45;
        }
        for( int i = 0; i < codes.length; i++ ) {
            int key;
            switch( i % 5 ) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 69;
            }
            codes[i] = (char) ( codes[i] ^ key );
        }
        return new String( codes ).intern();
    }

    private static final String PREFIX;

}
