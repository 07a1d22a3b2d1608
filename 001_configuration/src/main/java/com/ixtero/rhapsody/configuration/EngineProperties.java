package com.ixtero.rhapsody.configuration;

import com.ixtero.rhapsody.initialisation.InitialisationService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class EngineProperties
{
  // These go in our local engine properties map.
  // The web server ports are in a String, in the format <http port><separator><https port>
  private static final String WEB_MONITORING_PORTS_KEY = decode(prepare(""));
  private static final String WEB_MONITORING_PORT_SEPARATOR = "";

  // Web monitoring ports is the only read-only property
  private static final Set<String> READ_ONLY_PROPERTY_NAMES = Collections.unmodifiableSet(
      new HashSet<String>(Arrays.asList(new String[]{ WEB_MONITORING_PORTS_KEY })));

  // Names of properties that may not be removed
  private static final Set<String> UNDELETABLE_PROPERTY_NAMES = Collections.unmodifiableSet(
      new HashSet<String>(Arrays.asList(new String[]{})));

  private static final Map<String, String> FULL_TYPE = new HashMap<String, String>();
  static
  {
    FULL_TYPE.put(decode(prepare("")), Integer.class.getName());
    FULL_TYPE.put(decode(prepare("")), String.class.getName());
    FULL_TYPE.put(decode(prepare("")), Double.class.getName());
    FULL_TYPE.put(decode(prepare("")), Boolean.class.getName());
    FULL_TYPE.put(decode(prepare("")), Character.class.getName());
    FULL_TYPE.put(decode(prepare("")), Long.class.getName());
    FULL_TYPE.put(decode(prepare("")), Class.class.getName());
    FULL_TYPE.put(decode(prepare("")), Float.class.getName());
    FULL_TYPE.put(decode(prepare("")), Byte.class.getName());
    FULL_TYPE.put(decode(prepare("")), Short.class.getName());
    FULL_TYPE.put(decode(prepare("")), decode(prepare("")));
    FULL_TYPE.put(decode(prepare("")), decode(prepare("")));
    FULL_TYPE.put(decode(prepare("")), decode(prepare("")));
    FULL_TYPE.put(decode(prepare("")), ConfigurationImpl.class.getName());
  }

  private Map<String, Object> engineProps = new HashMap<String, Object>();
  private static final String SOURCE_NAME = decode(prepare(""));

  public EngineProperties(InitialisationService serv)
  {
    int httpPort = serv.getHttpPort();
    int httpsPort = serv.getHttpsPort();

    String portPropValue = httpPort + WEB_MONITORING_PORT_SEPARATOR + httpsPort;

    engineProps.put(WEB_MONITORING_PORTS_KEY, portPropValue);
  }

  /**
   * Copies engine properties into a new map and returns it.
   * 
   * @return A map containing all of the engine properties.
   */
  public synchronized Map<String, Object> copyMap()
  {
    return new HashMap<String,Object>(engineProps);
  }

  /**
   * Puts a single entry into engine properties.
   * 
   * @param name  Name of the property.
   * @param value Value of the property.
   * 
   * @deprecated This should no longer be used.
   */
  @Deprecated
  public synchronized Object put(String name, Object value)
  {
    return engineProps.put(name, value);
  }

  /**
   * Returns a key set iterator for engine properties.
   * 
   * @return An iterator with the engine properties keyset.
   */
  public synchronized Iterator<String> keyIterator()
  {
    return new HashSet<String>(engineProps.keySet()).iterator();
  }

  public synchronized Object get(String propName)
  {
    return engineProps.get(propName);
  }
  
  /**
   * Returns the stored engine property names as a collection.
   * 
   * @return A collection of the engine property names.
   */
  public synchronized Collection<String> getPropertyNames()
  {
    return Collections.unmodifiableSet(new HashSet<String>(engineProps.keySet()));
  }

  /**
   * Deletes an entry from engine properties map.
   * Only allowed from within this class
   */
  private synchronized Object remove(String name)
  {
    return engineProps.remove(name);
  }

  /**
   * Gets the class type of a property present in this map.
   * 
   * @param  propName Name of the property.
   * 
   * @return The classname as a string of the value in the map,
   *         or null if the property cannot be found.
   */
  private String getPropertyType(String propName)
  {
    Object param = engineProps.get(propName);

    if (param == null)
    {
      return null;
    }
    else
    {
      return param.getClass().getName();
    }
  }

  /**
   * Gets the class type of a property present in this map.
   * If the property doesn't exist, the expected class is returned.
   * If it DOES exist, we check to see if the class type is what we expect.
   * 
   * @param  propName          Name of the property.
   * @param  expectedFullClass Expected type of the class.
   * 
   * @return The classname as a string of the value in the map,
   *         or the expected class if the property cannot be found.
   * @throws IncorrectPropertyTypeException If the property is the wrong type.
   */
  private String getPropertyType(String propName, String expectedFullClass)
    throws IncorrectPropertyTypeException
  {
    String clazz = getPropertyType(propName);

    if (expectedFullClass == null)
    {
      return clazz;
    }
    else if (clazz == null)
    {
      return expectedFullClass;
    }
    else if (!clazz.equals(toFullType(expectedFullClass)))
    {
      throw new IncorrectPropertyTypeException(SOURCE_NAME, propName, expectedFullClass, clazz);
    }

    return clazz;
  }

  // Maps a type name through FULL_TYPE, falling back to the name itself
  private String toFullType(String type)
  {
    String longFormat = FULL_TYPE.get(type);

    return (longFormat != null) ? longFormat : type;
  }

  /**
   * Gets a property, or the entire Map if the name is null.
   * 
   * @param propName Name of the property, or null.
   */
  public synchronized Object getPropertyOrEntireMapIfNameNull(String propName)
  {
    return (propName == null) ? engineProps : engineProps.get(propName);
  }

  /**
   * A class for storing and returning old/new value pairs for
   * updating EngineObjects.
   */
  public static final class OldNewValuePair
  {
    private final Object oldValue;
    private final Object newValue;

    OldNewValuePair(Object oldValue, Object newValue)
    {
      this.oldValue = oldValue;
      this.newValue = newValue;
    }

    public Object getNewValue()
    {
      return newValue;
    }

    public Object getOldValue()
    {
      return oldValue;
    }
  }

  private void addAll(Map m)
  {
    for (Map.Entry<String, Object> entry : (Set<Map.Entry>)m.entrySet())
    {
      putOrRemove(entry.getKey(), entry.getValue());
    }
  }

  private void putOrRemove(String key, Object value)
  {
    if (value != null)
    {
      engineProps.put(key, value);
    }
    else
    {
      engineProps.remove(key);
    }
  }

  /**
   * Sets the value on the engine properties map. A null value removes
   * the property unless it is undeletable. A null name copies all
   * entries of the map given as value.
   * 
   * @param propName  Name of the property to set.
   * @param value     New value.
   */
  public synchronized Object setProperty(String propName, Object value)
  {
    // This allows using a 'map' variant of creating engine properties
    if (propName == null)
    {
      addAll((Map)value);
      
      return null;
    }
    
    if (value != null)
    {
      return put(propName, value);
    }
    else if (!UNDELETABLE_PROPERTY_NAMES.contains(propName))
    {
      return remove(propName);
    }
    
    return null;
  }

  /**
   * Updates an engine object property, returning the old/new values in a pair.
   * Throws an exception if failure to update the property occurred.
   */
  public synchronized OldNewValuePair setTypedEngineObjectProperty(String propName, String propVal, String fullClass)
    throws ConfigurationException
  {
    Object typedValue = ParamParser.parseTypedParam(getPropertyType(propName, fullClass), propVal);

    return updateEngineObjectProperty(propName, typedValue);
  }

  /**
   * Updates an engine object property, returning the old/new values in a pair.
   * Throws an exception if failure to update the property occurred.
   */
  public synchronized OldNewValuePair clearEngineObjectProperty(String propName)
    throws ReadOnlyPropertyException
  {
    return updateEngineObjectProperty(propName, null);
  }

  /**
   * Updates an engine object property, returning the old/new values in a pair.
   * Throws an exception if failure to update the property occurred.
   */
  public synchronized OldNewValuePair setEngineObjectProperty(String propName, String strValue)
    throws ConfigurationException
  {
    Object value = ParamParser.parseTypedParam(getPropertyType(propName), strValue);

    return updateEngineObjectProperty(propName, value);
  }

  /**
   * Updates an engine object property, returning the old/new values in a pair.
   * Throws an exception if failure to update the property occurred.
   */
  private OldNewValuePair updateEngineObjectProperty(String propname, Object value)
    throws ReadOnlyPropertyException
  {
    if (READ_ONLY_PROPERTY_NAMES.contains(propname))
    {
      throw new ReadOnlyPropertyException(propname);
    }

    Object oldValue = setProperty(propname, value);

    return new OldNewValuePair(oldValue, value);
  }
  
  
  // Decoding of obfuscated strings
  private static char[] prepare(String str)
  {
    char[] chs = str.toCharArray();
    if (chs.length == 1)
    {
      chs[0] ^= 0x34;
    }
    return chs;
  }

  private static String decode(char[] chs)
  {
    for (int i = 0; i < chs.length; i++)
    {
      int key;

      switch (i % 5)
      {
        case 0: key = 101; break;
        case 1: key = 119; break;
        case 2: key = 28; break;
        case 3: key = 44; break;
        default: key = 52; break;
      }

      chs[i] = (char) (chs[i] ^ key);
    }

    return new String(chs).intern();
  }
}
