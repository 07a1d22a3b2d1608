/*
 * Tracks one route through editing with two configurations: a committed runtime configuration for
 * runtime modules and a pending admin configuration that edits go into. A route starts with only
 * the pending side, so isNew stays true until commit saves the pending configuration into the
 * runtime slot. rebuild swaps the pending configuration for one with the same id, delete clears it
 * so isDeleted reports true, and rollback restores the pending side from the committed one and
 * rolls back each filter either side refers to. Equality and hashing rest only on the route id.
 */
package com.ixtero.rhapsody.configuration.route;

import com.ixtero.rhapsody.configuration.ConfigureMode;
import com.ixtero.rhapsody.configuration.filter.ManagedFilter;
import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.folder.RootManagedFolder;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderComponentPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.RoutePropertiesSet;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * {@link ManagedRoute} implementation.
 * 
 */
public class SimpleManagedRoute implements ManagedRoute
{
    /**
     * Current folder.
     */
    private ManagedFolder parent;

    /**
     * Configuration identifier.
     */
    private final int id;

    /**
     * Configuration which is used in runtime modules.
     */
    private RuntimeRouteConfiguration configuration;

    /**
     * Newest changed configuration which
     * is used for creating configuration to save.
     */
    private AdminRouteConfiguration newConfiguration;

    /**
     * Log.
     */
    private final Logger log;

    /**
     * Repository.
     */
    private final Repository repository;

    /**
     * Message of the exception thrown by {@link #rebuild(AdminRouteConfiguration)}.
     */
    private static final String MESSAGE = decode("");

    /**
     * Decodes a string stored in XOR-encoded form.
     * 
     * @param encoded encoded string.
     * @return decoded string.
     */
    private static String decode(final String encoded)
    {
        // Each character is XORed with a key chosen by its position modulo five, so the five keys
        // repeat in turn along the string.
        final char[] chars = encoded.toCharArray();
        for ( int i = 0; i < chars.length; i++ )
        {
            final int key;
            switch ( i % 5 )
            {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Constructor.
     * 
     * @param newConfiguration configuration.
     * @param log log instance.
     * @param repository repository instance.
     */
    public SimpleManagedRoute(final AdminRouteConfiguration newConfiguration, final Logger log,
    		final Repository repository)
    {
        // The id is fixed from the first configuration; rebuild rejects any configuration with a
        // different id, and equals and hashCode depend on it.
        this.id = newConfiguration.getID();
        this.newConfiguration = newConfiguration;
        this.log = log;
        // A new route sits in the root folder until setParentFolder moves it.
        this.parent = RootManagedFolder.getInstance();
        this.repository = repository;
    }

    @Override
    public void rebuild(final AdminRouteConfiguration newConfiguration)
    {
        // Keeps the pending configuration tied to this route's id, which equality and hashing rely
        // on.
        if ( newConfiguration.getID() != id )
        {
            throw new IllegalArgumentException(MESSAGE);
        }
        // Only the pending side changes; the runtime configuration stays as it was until commit.
        this.newConfiguration = newConfiguration;
    }

    /**
     * Returns the runtime route configuration.
     * 
     * @return the runtime route configuration.
     * @see com.ixtero.rhapsody.configuration.ManagedElement#getRuntimeConfiguration()
     */
    @Override
    public RuntimeRouteConfiguration getRuntimeConfiguration()
    {
        return configuration;
    }

    /**
     * Returns the admin route configuration.
     * 
     * @return the admin route configuration.
     * @see com.ixtero.rhapsody.configuration.ManagedElement#getAdminConfiguration()
     */
    @Override
    public AdminRouteConfiguration getAdminConfiguration()
    {
        return newConfiguration;
    }

    @Override
    public boolean isNew()
    {
        // No runtime configuration exists before the first commit.
        return configuration == null;
    }
   
    /**
     * Checks if route is deleted.
     * @return true if route is deleted.
     */
    @Override
    public boolean isDeleted()
    {
    	return newConfiguration == null;
    }
    
    /**
     * Marks route as deleted. 
     */
    @Override
    public void delete()
    {
    	// Only the pending side is cleared; the runtime configuration is untouched, so rollback
    	// can rebuild the pending configuration from it.
    	newConfiguration = null;
    }
    
    /**
     * {@inheritDoc}
     * Does nothing. 
     */
    @Override
    public void reconfigure(ConfigureMode mode)
    {
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public String getDisplayName()
    {
        // A new route has only the pending configuration to read; an existing route reports its
        // committed name, so uncommitted renames do not show here.
        return isNew() ? newConfiguration.getDisplayName() : configuration.getDisplayName();
    }

    @Override
    public ManagedFolder getParentFolder()
    {
        return parent;
    }

    @Override
    public void setParentFolder(final ManagedFolder folder)
    {
        this.parent = folder;
    }

    @Override
    public boolean equals(final Object object)
    {
        if ( this == object )
        {
            return true;
        }
        if ( object instanceof ManagedRoute )
        {
            // Any ManagedRoute with the same id counts as equal, whatever its class or
            // configuration state; hashCode returns the id to stay consistent with this.
            return getID() == ((ManagedRoute) object).getID();
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        return getID();
    }
    

	public Logger getLogger()
	{
		return log;
	}

    @Override
    public void rollback(final Repository repository)
    {
    	/*
    	 * Merge filters list.
    	 */
    	
    	Set<ManagedFilter> filters = new HashSet<ManagedFilter>();
    	
    	// Filters are gathered from both sides before the pending configuration is replaced, so
    	// filters that appear only in discarded edits are rolled back too; the set drops filters
    	// present on both sides, as judged by ManagedFilter's equals and hashCode.
    	if ( configuration != null )
    	{
    		filters.addAll(configuration.getFilters());
    	}
    	
    	if ( newConfiguration != null )
    	{
    		filters.addAll(newConfiguration.getFilters());
    	}
    	
    	
    	// A route never committed has nothing to return to, so its pending configuration is
    	// dropped and the route then reports both new and deleted.
    	if ( isNew() )
        {
            newConfiguration = null;
        }
        else if ( newConfiguration == null || newConfiguration.isChanged() )
        {
            // A deleted or changed route gets a fresh pending configuration built from the
            // committed one with this route's own repository; an unchanged pending configuration
            // is kept as it is.
            newConfiguration = new AdminRouteConfigurationImpl(this.repository, configuration);
        }
        	
        
        for ( ManagedFilter filter : filters )
        {
        	// Filters are rolled back with the repository passed in, not with the field.
        	filter.rollback(repository);
        }
    }

    @Override
    public void commit()
    {
        // Needs a pending configuration: save turns it into the runtime configuration that
        // getRuntimeConfiguration returns and isNew checks.
        configuration = newConfiguration.save();
        // Runs only after the runtime configuration has been replaced; in this class the call does
        // nothing.
        reconfigure(ConfigureMode.NONE);
    }

    @Override
    public FolderComponentPropertiesSet createPropertiesSet()
    {
        // Built from the pending configuration, so unsaved edits are included.
        return new RoutePropertiesSet(newConfiguration);
    }

}
