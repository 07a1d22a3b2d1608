package com.ixtero.rhapsody.configuration;

import com.ixtero.rhapsody.module.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Basic implementation of configuration parameters holder.
 *
 */
public class ConfigurationImpl implements Configuration {

  /** The properties of this configuration */
  private Map<String, Object> props = new HashMap<String, Object>();
  
  /**
   * Instantiates a new empty configuration
   */
  public ConfigurationImpl() {
    // do nothing
  }
  
  /**
   * Instantiates a new configuration based on the specified string. If the string isn't of a valid
   * format used by {@link ConfigurationParser} it is parsed as a list of delimited name-value pairs.
   * 
   * @param propsString  configuration string
   * 
   * @throws IllegalArgumentException if the configuration string isn't recognized
   */
  public ConfigurationImpl(String propsString) throws IllegalArgumentException {
    setConfiguration(propsString);
  }
  
  /**
   * Instantiates a new configuration based on the properties set passed to the constructor
   * @param properties the properties set the use to populate this configuration
   */
  public ConfigurationImpl(Properties properties) {
    setConfiguration(properties);
  }
  
  /**
   * Instantiates a new configuration based on the map passed to the constructor
   * @param props the map of properties to use when populating this configuration
   */
  public ConfigurationImpl(Map<String, Object> props) {
    this.props.putAll(props);
  }
  
  /**
   * Instantiates a new configuration based on the configuration given
   * @param config the configuration to use when creating this configuration
   */
  public ConfigurationImpl(ConfigurationImpl config) {
    setConfiguration(config);
  }
  
  /**
   * Returns the underlying map of properties of this configuration
   * @return the properties map
   */
  public Map<String, Object> getProperties() {
    return props;
  }
  
  /**
   * Sets the values in this configuration based on a set of properties
   * @param properties the properties to use when setting the values in this configuration
   */
  public void setConfiguration(Properties properties) {
    Map<String, Object> map = new HashMap<String, Object>();
    for(Enumeration<?> keys = properties.propertyNames(); keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      map.put(key, properties.getProperty(key));
    }
    props = map;
  }
  
  /**
   * Sets the values for this configuration based on a string representation of the configuration
   * @param propsString the string representation of the configuration
   */
  public void setConfiguration(String propsString) throws IllegalArgumentException {
    props = null;
    
    try {
      props = (Map<String, Object>)ConfigurationParser.decodeObject(propsString);
    } catch(ClassCastException e) {
      // not an encoded map: parse as delimited name-value pairs
      Properties properties =
          parseParamStringToProperties(propsString, "", "", true, "");
      if(properties != null) {
        setConfiguration(properties);
      }
    }
    
    if(props == null) {
      throw new IllegalArgumentException(strings[2]);
    }
  }
  
  /**
   * Sets the values for this configuration based on another configuration
   * @param config the configuration to use when setting the values in this configuration
   */
  public void setConfiguration(ConfigurationImpl config) {
    props = new HashMap<String, Object>(config.props);
  }
  
  /**
   * Parses a parameter string list of (key, value) pairs. Fields are separated
   * by the <code>delim</code> parameter and the keys and values separated by
   * <code>keyDelim</code>.
   * 
   * @param propsString        the param string to parse
   * @param delim              the param delimiter
   * @param quote              the quote character used in encoding
   * @param removeQuotes       if <code>true</code>, then strip from parse
   * @param keyDelim           the delimiter for key/values
   * 
   * @return the map of strings, or <code>null</code> if a field has no key delimiter
   */
  private static Properties 
  parseParamStringToProperties(String propsString, 
      String delim, 
      String quote, 
      boolean removeQuotes, 
      String keyDelim) {
    
    if(propsString == null) {
      return null;
    }
    
    int quoteL = quote.length();
    int keyDelimLen = keyDelim.length();
    
    Properties retval = new Properties();
    Vector<String> v = 
      parseParamStringToVector(propsString, delim, quote);

    for (String str : v) {
      if (str.length() < 1) {
        continue;
      }

      int index = str.indexOf(keyDelim);
      if (index == -1) {
        return null;
      }

      String key = str.substring(0, index).trim();
      String value = str.substring(index + keyDelimLen).trim();
      
      if(removeQuotes && 
          value.startsWith(quote) && 
          value.endsWith(quote)) {
        
        value = value.substring(quoteL, value.length()-quoteL);
      }
      
      retval.put(key, value);
    }
    
    return retval;
  }

  /**
   * Converts a string of the form "{arg1;arg2;arg3}{arg4;arg5;arg6}" to a list of lists,
   * a string of the form "[...]" to its decoded list, and any other string to the list
   * of its <code>;</code> separated parts.
   *
   * @param s string to convert
   *
   * @return the converted list
   */
  private static List<Object> convertToList(String s) {
    if (s == null) {
      return null;
    }
    
    List<Object> args = new ArrayList<Object>();
    char[] string = s.toCharArray();

    if (string.length == 0) {
      return args;
    }

    if (string[0] == '[' && string[string.length - 1] == ']') {
      return (List<Object>)ConfigurationParser.decodeObject(s);
    }
    
    if (string[0] == '{' && string[string.length - 1] == '}') {
      // multi-value set
      int startIndex = 1;

      ArrayList<Object> argarr = new ArrayList<Object>();
      for (int index = 1; index < string.length; ++index) {
        if (string[index] == '}') {
          // if this is the last char or the next starts a new set
          if (index == string.length - 1 || (string[index + 1] == '{')) {
            // add the last one
            argarr.add(new String(string, startIndex, index - startIndex));
            args.add(argarr);
            argarr = new ArrayList<Object>();
            
            // skip the opening brace of the next set
            ++index;
            startIndex = index + 1;
          }
        } else if (string[index] == ';') {
          argarr.add(new String(string, startIndex, index - startIndex));
          startIndex = index + 1;
        }
      }
      
      return args;
    }

    int startIndex = 0;
    for (int index = 0; index < string.length; ++index) {
      if (string[index] == ';') {
        args.add(new String(string, startIndex, index - startIndex));
        startIndex = index + 1;
      }
    }

    args.add(new String(string, startIndex, string.length - startIndex));
    return args;
  }

  /**
   * Splits a parameter string into fields separated by <code>delim</code>.
   * Delimiters inside quoted sections don't split fields.
   * 
   * @param str    the param string to parse
   * @param delim  the param delimiter
   * @param quote  the quote character used in encoding
   * 
   * @return the vector of strings
   */
  private static 
  Vector<String> parseParamStringToVector(String str, String delim, String quote) {
    
    if(str == null) {
      return null;
    }
    
    int delimLen = delim.length();
    int quoteLen = quote.length();

    // see if the whole string is quoted
    if (str.startsWith(quote) && str.endsWith(quote)) {
      str = str.substring(quoteLen, str.length() - quoteLen);
    }

    Vector<String> v = new Vector<String>();

    int nextComma = 0;
    int firstQuote = 0;
    int nextQuote = 0;
    int prevComma = 0;
    boolean advanceComma = false;

    while (true) {
        
      nextComma = advanceComma ? 
          str.indexOf(delim, nextComma + delimLen) : 
            str.indexOf(delim, prevComma);
      
      advanceComma = false;

      if (nextComma == -1) {
        v.addElement(str.substring(prevComma));
        return v;
      }
      firstQuote = str.indexOf(quote, firstQuote);
      if (firstQuote == -1) {
        nextQuote = -1;
      } else {
        nextQuote = str.indexOf(quote, firstQuote + quoteLen);
      }

      // skip quoted sections that close before the delimiter
      while (nextQuote != -1 && nextQuote < nextComma) {
        firstQuote = str.indexOf(quote, nextQuote + quoteLen);
        
        if (firstQuote == -1) {
          nextQuote = -1;
        } else {
          nextQuote = str.indexOf(quote, firstQuote + quoteLen);
        }
      }

      if (nextQuote == -1 || nextComma <= firstQuote) {
        String tmp = str.substring(prevComma, nextComma).trim();
        if (tmp.length() > 0) {
          v.addElement(tmp);
        }

        prevComma = nextComma + delimLen;
      } else {
        // the delimiter is inside a quoted section
        advanceComma = true;
      }
    }
  }

  /**
   * Mutator method for setting a property
   * @param property the key to set
   * @param value    the key's value
   */
  public void setProperty(String property, Object value) {
    props.put(property, value);
  }
  
  /**
   * @see com.ixtero.rhapsody.module.Configuration#get(java.lang.String)
   */
  @Override
  public String get(String property) {
    Object obj = props.get(property);
    if(obj instanceof Map || obj instanceof Collection) {
      return ConfigurationParser.encodeObject(obj);
    }
    return obj == null ? null : obj.toString();
  }

  /**
   * Returns the value of a property, or the default value if it isn't set
   * @param property     the property's name
   * @param defaultValue the value returned if the property isn't set
   * @return the property value or the default value
   */
  public String get(String property, String defaultValue) {
    String value = get(property);
    return value == null ? defaultValue : value;
  }
  
  /**
   * <p>
   * Returns the value for a given property as a list; string values are converted to a list.
   * </p>
   * <p>
   * Note that the object can be of any type.
   * </p>
   * 
   * @param property the property's name
   *
   * @return the property list that might contain different object types
   */
  @Override
  public Collection<Object> getAsList(String property) {
    Object value = props.get(property);
    if(value == null) {
      return null;
    }
    
    if(value instanceof String) {
      return convertToList((String)value);
    }
    
    return (Collection<Object>)value;
  }

  /**
   * Returns a property as an int, or <code>Integer.MIN_VALUE</code> if it isn't set or valid
   * @param property the property's name
   * @return the property value
   */
  public int getAsInt(String property) {
    return getAsInt(property, Integer.MIN_VALUE);
  }

  /**
   * @see com.ixtero.rhapsody.module.Configuration#getAsInt(java.lang.String, int)
   */
  @Override
  public int getAsInt(String property, int defaultValue) {
    String value = get(property);
    if (value == null) {
      return defaultValue;
    }

    boolean isValid = value.length() > 0;
    if (!isValid) {
      return defaultValue;
    }

    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      value = value.toLowerCase();
      if (value.startsWith(strings[1]))
      {
        return -1;
      }
      else if (value.startsWith(strings[0]))
      {
        return -1;
      }
      return defaultValue;
    }
  }
  
  /**
   * Returns a property as a boolean, or <code>false</code> if it isn't set
   * @param property the property's name
   * @return the property value
   */
  public boolean getAsBoolean(String property) {
    return getAsBoolean(property, false);
  }

  /**
   * Returns a property as a boolean, or the default value if it isn't set
   * @param property     the property's name
   * @param defaultValue the value returned if the property isn't set
   * @return the property value
   */
  public boolean getAsBoolean(String property, boolean defaultValue) {
    String value = get(property);
    if (value == null) {
      return defaultValue;
    }
    return Boolean.valueOf(value).booleanValue();
  }
  
  /**
   * Returns a property as a nested configuration, or <code>null</code> if it isn't set
   * @param property the property's name
   * @return the nested configuration
   */
  public Configuration getAsConfiguration(String property) {
    return getAsConfiguration(property, null);
  }
  
  /**
   * Returns a property as a nested configuration, or the default value if it isn't set
   * @param property     the property's name
   * @param defaultValue the value returned if the property isn't set
   * @return the nested configuration
   */
  public Configuration getAsConfiguration(String property, Configuration defaultValue) {
    String propsString = get(property, null);
    if(propsString == null)
      return defaultValue;
    
    return new ConfigurationImpl(propsString);
  }

  /**
   * Encodes the properties of this configuration with {@link ConfigurationParser}
   */
  @Override
  public String toString() {
    return ConfigurationParser.encodeObject(props);
  }
  
  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof ConfigurationImpl)) {
      return false;
    }
    ConfigurationImpl config = (ConfigurationImpl)obj;
    return props.equals(config.getProperties());
  }
  
  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return props.hashCode();
  }

  /** Encoded string constants, decoded when the class is loaded */
  private static final String[] strings;

  static {
    String key = "";
    {
      int i = 0, j = -1;
      String[] s = new String[3];

      decoding: while (true) {
        char[] c = key.toCharArray();
        for (int k = 0; k < c.length; k++) {
          switch (k % 5) {
            case 0:
              c[k] ^= 0x000e;
              break;
            case 1:
              c[k] ^= 0x001d;
              break;
            case 2:
              c[k] ^= 0x004a;
              break;
            case 3:
              c[k] ^= 0x001a;
              break;
            default:
              c[k] ^= 0x0005;
          }
        }
        key = new String(c).intern();
        switch (j) {
          case 0:
            s[i] = key;
            strings = s;
            break decoding;
          case 1:
            s[i] = key;
            i = 2;
            key = "";
            j = 0;
            continue decoding;
          default:
            s[i] = key;
            i = 1;
            key = "";
            j = 1;
        }
      }
    }
  }
}
