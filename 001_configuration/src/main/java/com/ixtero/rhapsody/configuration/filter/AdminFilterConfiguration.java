package com.ixtero.rhapsody.configuration.filter;

import com.ixtero.rhapsody.configuration.ConfigurationImpl;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.filter.condition.ConditionalDestination;
import com.ixtero.rhapsody.configuration.variables.VariablesProvider;
import com.ixtero.rhapsody.module.ComponentTypeCreationException;
import com.ixtero.rhapsody.module.ComponentTypeNotFoundException;
import com.ixtero.rhapsody.module.filter.FilterException;

import java.util.List;

public interface AdminFilterConfiguration extends RuntimeFilterConfiguration {

	public void setDestinations(List<ConditionalDestination> destinations);
	
	public void removeDestinationReferences(Destination destination);
	
    public void addAdminProperty(String key, Object value);

    public void removeAdminProperty(String key);

    public void setDisplayName(String displayName);

    public void setNoMatchDestination(Destination destination);


    /**
     * Sets the destination that is selected for a message that does not match 
     * any of the conditions of the filter and no the <i>no match destination</i> 
     * is configured to a valid destination.
     */
    public void setErrorDestination(Destination destination);

    public void setConfiguration(ConfigurationImpl configuration, VariablesProvider variablesProvider);
    
    void setAuxiliaryFilesChanged();
    
    public boolean isChanged();
    
    public boolean isConfigurationChanged();
    
    public boolean isAdminPropertiesChanged();

    public boolean isMetaInformationChanged();
    
    public RuntimeFilterConfiguration save();
        
    /**
     * Try to create the type of the filter to check if the configuration is valid.
     * @throws ComponentTypeCreationException
     * @throws FilterException 
     * @throws InterruptedException  
     * @throws ComponentTypeNotFoundException 
     */
    public void testFilterConfiguration() throws ComponentTypeCreationException, FilterException, InterruptedException, ComponentTypeNotFoundException;
}
