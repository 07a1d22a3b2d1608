/*
 * Keeps scheme configurations in an in-memory map keyed by their integer id and tells registered
 * listeners about every change. The map is guarded by this object's monitor. Listeners sit in a
 * copy-on-write set, so firing iterates a snapshot and listeners may register or unregister
 * meanwhile. The DocumentBuilderFactory passed in is not used here except to hand to each XML
 * serializer this manager creates.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationListener;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationSerializer;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationsMap;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.repository.DefinitionProvider;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * In memory implementation of the SchemeConfiguration manager.
 * Configurations are created directly in memory without (optionally) persisting
 * to disk.  This can then be persisted using the serialiser.
 */
public class SchemeConfigurationManager implements SchemeConfigurationsMap  {

	private final Map<Integer, SchemeConfiguration> schemeConfigurations = new HashMap<Integer, SchemeConfiguration>();
	/**
	 * A set ignores a second registration of an equal listener; a listener that throws stops the
	 * remaining listeners from being notified and propagates to the caller.
	 */
	private final Set<SchemeConfigurationListener> listeners = new CopyOnWriteArraySet<SchemeConfigurationListener>();

	private final DocumentBuilderFactory documentBuilderFactory;

	/** Message fragments, stored masked in the class file. */
	private static final String[] STRINGS = {
		decode( "" ),
		decode( "" ),
		decode( "" )
	};

	public SchemeConfigurationManager( DocumentBuilderFactory documentBuilderFactory ) {
		this.documentBuilderFactory = documentBuilderFactory;
	}

	/** Removes the XOR mask from a stored string. */
	private static String decode( String encoded ) {

		char[] chars = encoded.toCharArray();
		for ( int i = 0; i < chars.length; i++ ) {
			int mask;
			switch ( i % 5 ) {
				case 0:
					mask = 124;
					break;
				case 1:
					mask = 123;
					break;
				case 2:
					mask = 17;
					break;
				case 3:
					mask = 25;
					break;
				default:
					mask = 56;
					break;
			}
			// XOR with the same mask twice restores the original character.
			chars[i] = ( char ) ( chars[i] ^ mask );
		}
		return new String( chars ).intern();
	}

	/**
	 * Inserts or replaces by id without the duplicate check of addSchemeConfiguration; the event
	 * is fired after the lock is released, and a replacement is reported as an update just like an
	 * insert.
	 */
	public void setSchemeConfiguration( SchemeConfiguration schemeConfiguration ) {

		synchronized ( this ) {
			schemeConfigurations.put( schemeConfiguration.getId(), schemeConfiguration );
		}
		this.fireSchemeConfigurationChanged( schemeConfiguration );
	}

	public synchronized SchemeConfiguration getSchemeConfiguration( int id ) {

		// A null result means the id is unknown, since no null value can be stored.
		return schemeConfigurations.containsKey( id ) ? schemeConfigurations.get( id ) : null;
	}

	public synchronized List<SchemeConfiguration> getAllSchemeConfigurations() {
		
		// Returns a snapshot, so later changes to the map do not show in the list; its order
		// follows HashMap iteration, not insertion.
		return new ArrayList<SchemeConfiguration>( schemeConfigurations.values() );
	}

	/**
	 * Unlike setSchemeConfiguration, the whole method holds the lock, so listeners run while the
	 * map is locked.
	 */
	public synchronized void addSchemeConfiguration( SchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {

		if ( schemeConfiguration == null ) {
			throw new NullPointerException( STRINGS[1] );
		}
		// The monitor is reentrant, so this synchronized lookup does not block the thread that
		// already holds it.
		SchemeConfiguration existing = getSchemeConfiguration( schemeConfiguration.getId() );
		if ( existing != null ) {
			throw new SchemeSerializationException( STRINGS[0] + schemeConfiguration.getId() + STRINGS[2] );
		}
		schemeConfigurations.put( schemeConfiguration.getId(), schemeConfiguration );
		fireSchemeConfigurationChanged( schemeConfiguration );
	}

	public synchronized void deleteAll() {

		// The keys are copied first because removeSchemeConfiguration changes the map, and
		// iterating its keySet directly would throw ConcurrentModificationException.
		List<Integer> schemeConfigurationIds = new ArrayList<Integer>( schemeConfigurations.keySet() );
		for ( Integer schemeConfigurationId : schemeConfigurationIds ) {
			removeSchemeConfiguration( schemeConfigurationId );
		}
	}

	public void removeSchemeConfiguration( int id ) {

		SchemeConfiguration schemeConfiguration = null;
		synchronized ( this ) {
			schemeConfiguration = schemeConfigurations.remove( id );
		}
		// Removing an unknown id is silently ignored and fires no event.
		if ( schemeConfiguration == null ) {
			return;
		}
		fireSchemeConfigurationDeleted( schemeConfiguration );
	}

	public SchemeConfigurationSerializer createXMLSchemeConfigurationSerializer( DefinitionProvider definitionProvider, IdConverter idConverter ) {
		
		// Each call builds a new serializer; all of them share this manager's factory.
		return new XMLSchemeConfigurationSerializer( definitionProvider, idConverter, documentBuilderFactory );
	}

	public void addSchemeConfigurationListener( SchemeConfigurationListener schemeConfigurationListener ) {

		// Only checked when assertions are enabled; otherwise a null listener is stored and fails
		// at the next event.
		assert ( schemeConfigurationListener != null );
		this.listeners.add( schemeConfigurationListener );
	}

	public void removeSchemeConfigurationListener( SchemeConfigurationListener schemeConfigurationListener ) {

		this.listeners.remove( schemeConfigurationListener );
	}

	private void fireSchemeConfigurationChanged( SchemeConfiguration schemeConfiguration ) {

		for ( SchemeConfigurationListener listener : listeners ) {
			listener.onSchemeConfigurationUpdated( schemeConfiguration );
		}
	}

	private void fireSchemeConfigurationDeleted( SchemeConfiguration schemeConfiguration ) {

		for ( SchemeConfigurationListener listener : listeners ) {
			listener.onSchemeConfigurationDeleted( schemeConfiguration );
		}
	}

}
