/*
 * Reads each error action element and hands it to the scheme through setErrorAction, one call per
 * element. The error attribute is turned into an ErrorAction.ErrorType by its position in
 * ERROR_NAMES. SchemeElementSerialiser writes names back through the same array, by ordinal, so
 * reading and writing agree only while the array follows the enum's order.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import static com.ixtero.rhapsody.configuration.messagetracking.spi.XMLSchemeConfigurationSerializer.*;

import com.ixtero.rhapsody.configuration.messagetracking.ActionType;
import com.ixtero.rhapsody.configuration.messagetracking.ErrorAction;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;

import java.util.Arrays;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Reads the error action elements into the scheme; error types without an element keep their default.
 */
public class ErrorActionsElementDeserialiser
	extends AbstractSchemeConfigurationElementDeserialiser
{
	/** The error attribute's value for each error type, in the order of ErrorAction.ErrorType. */
	static final String[] ERROR_NAMES = {
		DUPLICATE_RESPONSE_ERROR,
		LATE_RESPONSE_ERROR,
		MAX_TIMEOUT_RESENDS_ERROR,
		UNRECOGNIZED_ORIGINAL_ERROR,
		UNSOLICITED_RESPONSE_ERROR
	};

	private final BaseSchemeConfiguration schemeConfiguration;
	private final IdConverter idConverter;

	public ErrorActionsElementDeserialiser(JXPathContext context, BaseSchemeConfiguration schemeConfiguration, IdConverter idConverter)
	{
		super(context);
		this.schemeConfiguration = schemeConfiguration;
		this.idConverter = idConverter;
	}

	@Override
	public void deserializeElement(String errorActionsPath)
	throws SchemeSerializationException
	{
		String itemPath = errorActionsPath + "/" + ERROR_ACTION_ELEMENT;
		// XPath count() is zero when no elements exist, so the loop does nothing; XPath positions
		// start at 1.
		int count = ((Number) getValue("count(" + itemPath + ")")).intValue();
		for (int i = 1; i <= count; i++)
		{
			String path = itemPath + "[" + i + "]";
			String error = getRequiredAttributeValue(path, ERROR_ATTRIBUTE);
			// Position lookup: for example MAX_TIMEOUT_RESENDS_ERROR is at index 2, which selects
			// ErrorType.values()[2], MAX_TIMEOUT_RESENDS.
			int type = Arrays.asList(ERROR_NAMES).indexOf(error);
			if (type < 0)
			{
				throw new SchemeSerializationException("Unknown error " + error + " at " + path);
			}
			ErrorAction.ErrorType errorType = ErrorAction.ErrorType.values()[type];
			// The action attribute is required. A value that names no ActionType constant makes
			// valueOf throw IllegalArgumentException rather than SchemeSerializationException.
			ActionType action = ActionType.decodeValue(getRequiredAttributeValue(path, ACTION_ATTRIBUTE));
			String destination = getAttributeValue(path, DESTINATION_ATTRIBUTE);
			// With no destination, the action has destination id -1 and no id lookup happens. A
			// given destination is resolved by ErrorAction, as either a GUID or a plain number.
			schemeConfiguration.setErrorAction(destination == null
				? new ErrorAction(errorType, action)
				: new ErrorAction(idConverter, errorType, action, destination));
		}
	}
}
