/*
 * Keeps configuration entries in a java.util.Properties together with a reserved ".version" entry
 * that marks the format version. Constructors seed that entry, and `load` replaces the contents
 * only when the stream's version matches. `store` writes the entries as escaped key=value lines,
 * sorted by key. The getters hand out copies without the version entry. `setProperty` refuses keys
 * starting with ".", so callers cannot change the version through it.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.ConfigurationException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Configuration parameters stored with a format version.
 */
public class ConfigurationProperties {

	/**
	 * The leading "." puts this key in the range that setProperty rejects, so only the
	 * constructors and load set it.
	 */
	protected static final String VERSION_PROPERTY_KEY = ".version";
	protected static final String CURRENT_VERSION = "3";
	
	/**
	 * These key arrays must be declared above the tables, because static fields initialize in
	 * textual order and decode would otherwise get a null key.
	 */
	private static final char[] STRINGS_KEY = {53, 112, 83, 55, 127};
	private static final char[] PROPERTY_STRINGS_KEY = {59, 9, 25, 60, 18};
	
	/**
	 * Entries are joined into exception messages, and one entry names the charset that store
	 * writes with.
	 */
	private static final String[] STRINGS = {
		decode("", STRINGS_KEY),
		decode("", STRINGS_KEY),
		decode("", STRINGS_KEY),
		decode("", STRINGS_KEY)
	};
	
	// string table used by Property
	private static final String[] PROPERTY_STRINGS = {
		decode("", PROPERTY_STRINGS_KEY),
		decode("", PROPERTY_STRINGS_KEY),
		decode("", PROPERTY_STRINGS_KEY),
		decode("", PROPERTY_STRINGS_KEY),
		decode("", PROPERTY_STRINGS_KEY)
	};
	
	/**
	 * Always holds the version entry: the constructors set it, and load installs only tables whose
	 * version equals CURRENT_VERSION.
	 */
	private Properties properties;
	
	public ConfigurationProperties() {
		this.properties = new Properties();

		this.properties.setProperty(VERSION_PROPERTY_KEY, CURRENT_VERSION);
	}

	public ConfigurationProperties(Map<String,?> map) {
		this();
		
		Set<? extends Entry<String,?>> entries = map.entrySet();
		Iterator<? extends Entry<String,?>> iter = entries.iterator();
		while (iter.hasNext()) {
			Entry<String,?> entry = iter.next();
			
			// A null map value makes toString throw a NullPointerException.
			properties.setProperty(entry.getKey(), entry.getValue().toString());
		}
	}
	
	/**
	 * Reverses the XOR encoding of the string constants.
	 */
	private static String decode(String encoded, char[] key) {
		char[] chars = encoded.toCharArray();
		for (int i=0; i<chars.length; i++) {
			// The key index wraps around, so with a five-character key the sixth character uses
			// key[0] again.
			chars[i] = (char)(chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}
	
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultString) {
		return properties.getProperty(key, defaultString);
	}
	
	public Properties getAsProperties() {
		Properties result = new Properties();
		
		// Copying keeps callers who change the result from altering this object's entries.
		result.putAll(properties);
		
		result.remove(VERSION_PROPERTY_KEY);
		
		return result;
	}
	
	public Map<String,String> getAsMap(){
		Map<String,String> map = new HashMap<String,String>();
		
		Set<Entry<Object,Object>> propertiesKeySet = properties.entrySet();
		Iterator<Entry<Object, Object>> iter = propertiesKeySet.iterator();
		while (iter.hasNext()) {
			Entry<Object, Object> entry = iter.next();
			
			// The casts assume every key and value is a String; any other type would throw
			// ClassCastException.
			map.put((String)entry.getKey(), (String)entry.getValue());
		}
		
		map.remove(VERSION_PROPERTY_KEY);

		return map;
	}
	
	public void load(InputStream inputStream) throws ConfigurationException, IOException {
		Properties inputProperties = new Properties();
		inputProperties.load(inputStream);
		
		// The default "0" never equals CURRENT_VERSION, so a stream with no version entry is
		// rejected.
		String propertiesVersion = inputProperties.getProperty(VERSION_PROPERTY_KEY, "0");
		
		if (!CURRENT_VERSION.equals(propertiesVersion)) {
			throw new ConfigurationException(STRINGS[2]+propertiesVersion+STRINGS[0]);
		} else {
			// The entries are replaced only after the check, so a rejected or unreadable stream
			// leaves the current entries unchanged.
			this.properties = inputProperties;
		}
	}
	
	public void store(OutputStream outputStream) throws IOException {
		// Ordering comes from Property.compareTo, so keys differing only in case stay distinct;
		// "Abc" sorts before "abc" because 'A' (65) is less than 'a' (97).
		SortedSet<Property> sorted = new TreeSet<Property>();
		
		Enumeration<?> enumeration = properties.propertyNames();
		while (enumeration.hasMoreElements()) {
			Object nextElement = enumeration.nextElement();
			
			String key = (String)nextElement;
			String value = properties.getProperty(key);
			
			Property property = new Property(key, value);
			
			sorted.add(property);
		}
		
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, STRINGS[3]));
		
		for (Property property : sorted) {
			String outString = property.getOutputString();

			writer.append(outString);
			writer.newLine();
		}
		
		// The writer is flushed but not closed, which leaves the stream open for the caller.
		writer.flush();
	}
	
	public void setProperty(String key, String value) throws ConfigurationException {
		if (key.startsWith(".")) {
			throw new ConfigurationException(STRINGS[1]+key+STRINGS[0]);
		}
		
		properties.setProperty(key, value);
	}
	
	/**
	 * Property entry whose keys sort ignoring character case, then by case. 
	 */
	private class Property implements Comparable<Property> {
		private final String key;
		private final String value;
		
		Property(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		String getOutputString() {
			return escape(key, true) + '=' + escape(value, false);
		}

		public String toString() {
			return this.getOutputString();
		}
		
		/**
		 * Escapes a key or value for writing in properties file format.
		 */
		private String escape(String aString, boolean isKey) {
			// The assert runs only when assertions are enabled; otherwise a null fails at the
			// equals call below.
			assert aString != null;
			if (aString.equals("")) {
				return aString;
			}
			
			// escape first character
			StringBuilder result = new StringBuilder("");
			char firstChar = aString.charAt(0);
			int startIndex = 0;
			
			// A space at the start of a value is escaped, because the properties loader skips
			// whitespace before a value; " a" becomes "\ a".
			if (!isKey && firstChar == ' ') {
				result.append("\\");
			}
			
			// The loop starts at 0, so the leading space is appended by the ' ' case right after
			// the backslash added above.
			for (int i=startIndex; i<aString.length(); i++) {
				char next = aString.charAt(i);
				
				switch (next) {
				case ' ': {
					// Inside a key every space is escaped, because an unescaped space ends the
					// key.
					if (isKey) {
						result.append("\\ ");
					} else {
						result.append(next);
					}					
					break;
				}
				case '\t': {
					// Tab, newline, carriage return, form feed and backslash are replaced by
					// entries from the string table.
					result.append(PROPERTY_STRINGS[3]);
					break;
				}
				case '\n': {
					result.append(PROPERTY_STRINGS[1]);
					break;
				}
				case '\r': {
					result.append(PROPERTY_STRINGS[4]);
					break;
				}
				case '\f': {
					result.append(PROPERTY_STRINGS[0]);
					break;
				}
				case '\\': {
					result.append(PROPERTY_STRINGS[2]);
					break;
				}				
				// these might occur within the key or value
				// but they must be escaped
				case '=':
				case '#':
				case ':':
				case '!': {
					result.append("\\");
					result.append(next);
					break;
				}
				default:					
					// Other characters, including non-ASCII ones, pass through unchanged and are
					// encoded by the writer's charset.
					result.append(next);
				}				
			}
			
			return result.toString();
		}

		@Override
		public int compareTo(Property property){
			int result = key.compareToIgnoreCase(property.getKey());
			return result != 0 ? result : key.compareTo(property.getKey());
		}
		
		@Override
		public boolean equals(Object object) {
			if (!(object instanceof Property)) {
				return false;
			}
			
			Property property = (Property)object;
			
			return (key.equalsIgnoreCase(property.getKey()));
		}
		
		@Override
	    public int hashCode() {
			return key.toUpperCase().hashCode();
	    }

		String getKey() {
			return key;
		}
	}
	
}
