/*
 * Tracks one communication point through an edit, commit and rollback cycle by pairing a pending
 * admin configuration with the last committed runtime configuration. A null committed
 * configuration means the point was never committed (isNew), and a null pending one means it is
 * marked deleted (isDeleted). commit turns the pending configuration into the committed one
 * through save. rollback either discards a new point or rebuilds the pending configuration from
 * the committed one. The id is fixed at construction, and equality and hash code rest on it alone.
 */
package com.ixtero.rhapsody.configuration.communicationpoint;

import com.ixtero.rhapsody.configuration.folder.ManagedFolder;
import com.ixtero.rhapsody.configuration.folder.RootManagedFolder;
import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.CommunicationPointPropertiesSet;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.FolderComponentPropertiesSet;

import org.apache.log4j.Logger;

public final class SimpleManagedCommunicationPoint implements ManagedCommunicationPoint {
   
    /**
     * Constructor.
     */
    public SimpleManagedCommunicationPoint(final AdminCommunicationPointConfiguration config, final Logger logger, final Repository repository)
    {
        this.id = config.getID();
        this.futureConfig = config;
        this.logger = logger;
        // Every point starts in the root folder until setParentFolder moves it.
        this.parent = RootManagedFolder.getInstance();
        this.repository = repository;
    }
    
    /* (non-Javadoc)
     * @see com.ixtero.rhapsody.configuration.communicationpoint.ManagedCommunicationPoint#rebuild(com.ixtero.rhapsody.configuration.communicationpoint.AdminCommunicationPointConfiguration)
     */
    @Override
	public void rebuild(final AdminCommunicationPointConfiguration config)
    {
		// A null config is accepted and acts like delete; a config with a different id is
		// rejected, so the point's identity cannot change.
		if(config != null && config.getID() != this.id)
			throw new IllegalArgumentException(SimpleManagedCommunicationPoint.message);
		
        this.futureConfig = config;
    }

    @Override
	public AdminCommunicationPointConfiguration getAdminConfiguration()
    {
        return futureConfig;
    }

    @Override
	public RuntimeCommunicationPointConfiguration getRuntimeConfiguration()
    {
        return config;
    }

    @Override
	public void rollback()
    {
        // A point that was never committed has nothing to return to, so rolling it back marks it
        // deleted.
        if (this.isNew())
        {
            this.futureConfig = null;
            return;
        }
        
    	// A deleted or edited point gets a new admin configuration built from the committed
    	// runtime one; an unchanged pending configuration is kept as it is.
    	if (this.futureConfig == null || this.futureConfig.isChanged())
    	{
    	    this.futureConfig = new AdminCommunicationPointConfigurationImpl(repository, config);
    	}
    }

    @Override
	public void commit()
    {
    	// A deleted point has no pending configuration to save, so its committed configuration is
    	// left untouched.
    	if(this.isDeleted())
    		return;
		
        // After this the point is no longer new; the same pending configuration object stays in
        // place for further edits.
        this.config = this.futureConfig.save();
    }

    @Override
	public boolean isNew()
    {
        return this.config == null;
    }

    @Override
	public boolean isDeleted()
    {
        return this.futureConfig == null;
    }

    @Override
	public void delete()
    {
        this.futureConfig = null;
    }

    @Override
	public void removeReceivingRoute(final ManagedRoute route)
    {
        // Needs a pending configuration: after delete, or after a rollback of a new point,
        // futureConfig is null and this call throws NullPointerException.
        this.futureConfig.removeReceivingRoute(route);
    }

    @Override
	public String getDisplayName()
    {
        // A new point has only its pending configuration, so the name comes from there; otherwise
        // the committed name is returned, not a pending rename.
        return this.isNew() ? this.futureConfig.getDisplayName() : this.config.getDisplayName();
    }

    @Override
	public int getID()
    {
        return this.id;
    }

    @Override
	public ManagedFolder getParentFolder()
    {
        return this.parent;
    }

    @Override
	public void setParentFolder(final ManagedFolder folder)
    {
        this.parent = folder;
    }
    
    @Override
	public boolean equals(final Object object)
    {
    	if(this == object)
    		return true;
    	
    	// Matches any ManagedCommunicationPoint implementation by id, consistent with hashCode
    	// returning the id.
    	if(object instanceof ManagedCommunicationPoint)
    		return (this.getID() == ((ManagedCommunicationPoint)object).getID());
    	
    	return false;
    }

    @Override
	public int hashCode()
    {
    	return this.getID();
    }

    public Logger getLogger()
    {
        return this.logger;
    }

    @Override
	public FolderComponentPropertiesSet createPropertiesSet() {
        // Built from the pending configuration, so the properties reflect uncommitted edits.
        return new CommunicationPointPropertiesSet(this.futureConfig);
    }

    /**
     * The committed configuration; null until the first commit.
     */
    private RuntimeCommunicationPointConfiguration config;

    /**
     * The pending configuration; null once the communication point is deleted.
     */
    private AdminCommunicationPointConfiguration futureConfig;

    private ManagedFolder parent;
	private final int id;
	private final Logger logger;
	private final Repository repository;

	private static final String message; 
	
	static
	{
		final char[] chars = "".toCharArray();
		{
			final int length = chars.length;
			int index = 0;
			
			// decode in place with a repeating five-value XOR key
			if (length > 0) do
			{
				final int mod = index % 5;
				
				chars[index] ^= ((mod == 0) ? 82 : (mod == 1) ? 37 : (mod == 2) ? 52 : (mod == 3) ? 83 : 3);
			
				++index;
			}
			while(index < length);
			
			message = new String(chars).intern();
		}
	}
}
