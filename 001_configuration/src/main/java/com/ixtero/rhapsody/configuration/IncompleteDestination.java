/*
 * Stands in for a Destination known only by its id and route id, and looks up the real destination
 * from the Repository on first use. Once found, the real destination is cached, and the display
 * name and both configurations are read from it.
 */
package com.ixtero.rhapsody.configuration;

import com.ixtero.rhapsody.configuration.repository.ComponentNotFoundException;
import com.ixtero.rhapsody.configuration.repository.Repository;

public final class IncompleteDestination implements Destination
{
  private final int id;
  private final int routeId;
  private Destination realDestination;
  private final Repository repository;

  public IncompleteDestination(Repository repository, int routeId, int id)
  {
    this.repository = repository;
    this.routeId = routeId;
    this.id = id;
  }

  @Override
  public int getID()
  {
    return id;
  }
  
  public int getRouteId()
  {
    return routeId;
  }

  /**
   * Returns the cached destination if there is one, or else asks the repository. If the repository
   * throws ComponentNotFoundException, this returns null and nothing is cached, so the next call
   * tries the lookup again.
   */
  public Destination getRealDestination()
  {
    if (realDestination != null)
    {
      return realDestination;
    }
    else
    {
      try
      {
        realDestination = repository.getDestination(id);
        return realDestination;
      }
      catch (ComponentNotFoundException ex)
      {
        // Fall through
      }
    }

    return null;
  }

  @Override
  public String getDisplayName()
  {
    Destination dest = getRealDestination();
    // While the destination cannot be found, the id is shown as decimal text, so id 42 gives "42".
    return (dest == null) ? ("" + id) : dest.getDisplayName();
  }

  @Override
  public RuntimeConfiguration getRuntimeConfiguration()
  {
    Destination dest = getRealDestination();
    // Both configuration getters return null while the real destination is missing, so callers
    // must handle null.
    return (dest == null) ? null : dest.getRuntimeConfiguration();
  }

  @Override
  public RuntimeConfiguration getAdminConfiguration()
  {
    Destination dest = getRealDestination();
    return (dest == null) ? null : dest.getAdminConfiguration();
  }
}
