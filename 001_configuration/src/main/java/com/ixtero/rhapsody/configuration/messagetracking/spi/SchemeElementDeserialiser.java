/*
 * Builds one BaseSchemeConfiguration from the element at a given XPath, reading attributes and
 * child elements through the inherited JXPath helpers. deserializeSchemeConfiguration reads the
 * id, numeric id and name first, then calls the child readers in a fixed order. Each reader
 * appends its own suffix from STRINGS to the scheme path. List-valued children are delegated to
 * dedicated list deserialisers that share the same context. Error-action elements are delegated to
 * a deserialiser that writes into the configuration itself. Missing message definition files are
 * logged and tolerated, while missing required attributes or unparsable numbers abort the whole
 * load with SchemeSerializationException.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.definition.DefinitionFileNotFoundException;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.repository.DefinitionProvider;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.log4j.Logger;

public class SchemeElementDeserialiser extends AbstractSchemeConfigurationElementDeserialiser {

	/** Logging. **/
	private static final Logger LOG = Logger.getLogger( SchemeElementDeserialiser.class.getName() );
	
	private final DefinitionProvider definitionProvider;
	private final IdConverter idConverter;

	/** Paths, attribute names and message fragments, stored masked in the class file. */
	private static final String[] STRINGS = {
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" ),
		decode( "" )
	};
	
	public SchemeElementDeserialiser( DefinitionProvider definitionProvider, JXPathContext documentWrapper, IdConverter idConverter ) {

		super( documentWrapper );
		this.definitionProvider = definitionProvider;
		this.idConverter = idConverter;
	}

	/** Removes the XOR mask from a stored string. */
	private static String decode( String encoded ) {

		char[] chars = encoded.toCharArray();
		for ( int i = 0; i < chars.length; i++ ) {
			int mask;
			switch ( i % 5 ) {
				case 0:
					mask = 86;
					break;
				case 1:
					mask = 28;
					break;
				case 2:
					mask = 11;
					break;
				case 3:
					mask = 29;
					break;
				default:
					mask = 59;
					break;
			}
			chars[i] = ( char ) ( chars[i] ^ mask );
		}
		return new String( chars ).intern();
	}
	
	public void deserializeElement( String xpath ) throws SchemeSerializationException {
		
		// The built configuration is discarded here; callers needing it use
		// deserializeSchemeConfiguration.
		this.deserializeSchemeConfiguration( xpath );
	}


	public SchemeConfiguration deserializeSchemeConfiguration( String xPath ) throws SchemeSerializationException  {
		
		/* get attributes */
		String id = this.getRequiredAttributeValue( xPath, STRINGS[21] );
		String sOldId  = this.getAttributeValue( xPath, STRINGS[20] );
		int oldId;
		// An explicit numeric id wins; for example "42" becomes 42, while an absent attribute
		// falls back to converting the required id through the IdConverter.
		if ( sOldId != null ) {
			try {
				oldId = Integer.parseInt( sOldId );
			} catch ( NumberFormatException ex ) {
				// The exception message is only the raw attribute text.
				throw new SchemeSerializationException( sOldId, ex );
			}
		} else {
			oldId = this.idConverter.convertGuidToId( id );
		}			
		String name = this.getRequiredAttributeValue( xPath, STRINGS[7] );
		// Child readers below all mutate this object, and the first one to throw leaves it partly
		// filled and unreturned.
		BaseSchemeConfiguration schemeConfiguration = new BaseSchemeConfiguration( oldId, id, name );
		
		/* deserialise the child elements */
		deserialiseTrackedMessageDefinition( xPath, schemeConfiguration );
		deserialiseResponseMessageDefinition( xPath, schemeConfiguration );
		deserialiseTrackedMessageInfos( xPath, schemeConfiguration );
		deserialiseResponseMessageInfos( xPath, schemeConfiguration );
		deserialiseRouteResponseMessages( xPath, schemeConfiguration );
		deserialiseResponseTimeoutResend( xPath, schemeConfiguration );
		deserialiseResponseCodeResend( xPath, schemeConfiguration );
		deserialiseResponseCodeActions( xPath, schemeConfiguration );
		deserialiseErrorActions( xPath, schemeConfiguration );
		
		return schemeConfiguration;
		
	}
	
	private void deserialiseTrackedMessageDefinition( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		String trackedMessageDefinitionCode = this.getAttributeValue( xPath + STRINGS[12], STRINGS[7] );
		// An absent or empty code means no definition, not an error.
		if ( trackedMessageDefinitionCode == null || trackedMessageDefinitionCode.length() == 0 ) {
			schemeConfiguration.setTrackedMessageDefinition( null );
			return;
		}
		
		try {

			schemeConfiguration.setTrackedMessageDefinition( this.definitionProvider.getDefinition(trackedMessageDefinitionCode).getReference(trackedMessageDefinitionCode) );

		} catch ( DefinitionFileNotFoundException ex ) {
			LOG.error( STRINGS[9] + schemeConfiguration.getName() + STRINGS[8] + trackedMessageDefinitionCode + STRINGS[11] , ex );
			schemeConfiguration.setTrackedMessageDefinition( null );
		}
	}
	
	private void deserialiseResponseMessageDefinition( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		String responseMessageDefinitionCode = this.getAttributeValue( xPath + STRINGS[10], STRINGS[7] );
		if ( responseMessageDefinitionCode == null || responseMessageDefinitionCode.length() == 0 ) {
			schemeConfiguration.setResponseMessageDefinition( null );
			return;
		}
		
		try {

			schemeConfiguration.setResponseMessageDefinition( this.definitionProvider.getDefinition(responseMessageDefinitionCode).getReference(responseMessageDefinitionCode) );
			
		} catch ( DefinitionFileNotFoundException ex ) {
			LOG.error( STRINGS[9] + schemeConfiguration.getName() + STRINGS[8] + responseMessageDefinitionCode + STRINGS[11] , ex );
			schemeConfiguration.setResponseMessageDefinition( null );
		}
	}

	private void deserialiseTrackedMessageInfos( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		List trackedMessageInfos = new ArrayList<>();
		// The list deserialiser fills the list passed to it in place.
		new TrackedMessageInfoListDeserialiser( this.context, trackedMessageInfos ).deserializeElement( xPath + STRINGS[15] );
		// An empty result skips the setter, so the configuration keeps its own default rather than
		// receiving an empty list.
		if ( ! trackedMessageInfos.isEmpty() ) {
			schemeConfiguration.setTrackedMessageConfigurations( trackedMessageInfos );
		}
	}

	private void deserialiseResponseMessageInfos( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		List responseMessageInfos = new ArrayList<>();
		new ResponseMessageInfoListDeserialiser( this.context, responseMessageInfos ).deserializeElement( xPath + STRINGS[14] );
		if ( ! responseMessageInfos.isEmpty() ) {
			schemeConfiguration.setResponseMessageConfigurations( responseMessageInfos );
		}
	}
	
	private void deserialiseRouteResponseMessages( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		// Unlike the definition readers, this attribute is required, so a scheme without it fails
		// to load.
		boolean routeResponseMessage = this.getRequiredBooleanAttributeValue( xPath + STRINGS[0], STRINGS[1] );
		schemeConfiguration.setRouteResponseMessages( routeResponseMessage );
	}
		
	private void deserialiseResponseTimeoutResend( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		String responseTimeoutResendPath = xPath + STRINGS[4];

		// The same attribute name STRINGS[6] is also read under the response-code resend path for
		// its resend count.
		String timeoutsString = this.getRequiredAttributeValue( responseTimeoutResendPath, STRINGS[6] );
		int intTimeouts;
		try {
			intTimeouts = Integer.parseInt( timeoutsString );
		} catch ( NumberFormatException ex ) {
			throw new SchemeSerializationException( STRINGS[3] + timeoutsString, ex );
		}
		
		String timeoutString = this.getRequiredAttributeValue( responseTimeoutResendPath, STRINGS[5] );
		int intTimeout;
		try {
			intTimeout = Integer.parseInt( timeoutString );
		} catch ( NumberFormatException ex ) {
			throw new SchemeSerializationException( STRINGS[2] + timeoutString, ex );
		}
		
		// Both setters run only after both values parse, so a bad second value leaves neither set.
		schemeConfiguration.setMaxTimeoutResends( intTimeouts );
		schemeConfiguration.setNoResponseTimeout( intTimeout );
	}

	private void deserialiseResponseCodeResend( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		String responseCodeResendPath = xPath + STRINGS[19];
		
		String timesString = this.getRequiredAttributeValue( responseCodeResendPath, STRINGS[6] );
		int intTimes;
		try {
			intTimes = Integer.parseInt( timesString );
		} catch ( NumberFormatException ex ) {
			throw new SchemeSerializationException( STRINGS[18] + timesString, ex );
		}
		// Set before the separation is parsed, so a bad separation still leaves the resend count
		// applied to the discarded configuration.
		schemeConfiguration.setMaxResponseCodeActionResends( intTimes );
		
		String separationString = this.getAttributeValue( responseCodeResendPath, STRINGS[17] );
		int intSeparation;
		try {
			// The separation is optional: absent gives a delay of 0, while "500" gives 500.
			intSeparation = separationString == null ? 0 : Integer.parseInt( separationString );
		} catch ( NumberFormatException ex ) {
			throw new SchemeSerializationException( STRINGS[16] + separationString, ex );
		}
		
		schemeConfiguration.setDelayBetweenResends( intSeparation );
	}

	private void deserialiseResponseCodeActions( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		String responseCodeActionsPath = xPath + STRINGS[22];

		List responseCodeActions = new ArrayList<>();
		new ResponseCodeActionListDeserialiser( this.context, responseCodeActions ).deserializeElement( responseCodeActionsPath );
		if ( ! responseCodeActions.isEmpty() ) {
			schemeConfiguration.setResponseCodeActions( responseCodeActions );
		}
	}
		
	private void deserialiseErrorActions( String xPath, BaseSchemeConfiguration schemeConfiguration ) throws SchemeSerializationException {
		
		String errorActionsPath = xPath + STRINGS[13];
		// No list is collected here; the error-action deserialiser receives the configuration and
		// the IdConverter and updates the configuration itself.
		new ErrorActionsElementDeserialiser( this.context, schemeConfiguration, this.idConverter ).deserializeElement( errorActionsPath );
	}
	
}
