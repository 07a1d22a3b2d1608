/*
 * Converts scheme configurations to and from byte streams, either one at a time or as a whole
 * list, and reports failure in either direction through the checked SchemeSerializationException.
 */
package com.ixtero.rhapsody.configuration.messagetracking;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface SchemeConfigurationSerializer
{	
	public void serialize(SchemeConfiguration schemeConfiguration, OutputStream stream)
	throws SchemeSerializationException;
	
	public void serializeAll(List<SchemeConfiguration> schemeConfigurations, OutputStream stream)
	throws SchemeSerializationException;
	
	public SchemeConfiguration deserialize(InputStream stream)
	throws SchemeSerializationException;
	
	public List<SchemeConfiguration> deserializeAll(InputStream stream)
	throws SchemeSerializationException;
	
}
