package com.ixtero.rhapsody.configuration.messagetracking;

import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;

import java.util.Objects;

/**
 * The action taken on a tracking error, with the communication point it reroutes to, if any.
 */
public class ErrorAction
{
	public enum ErrorType
	{
		DUPLICATE_RESPONSE,
		LATE_RESPONSE,
		MAX_TIMEOUT_RESENDS,
		UNRECOGNIZED_MESSAGE,
		UNSOLICITED_RESPONSE
	}

	private final ErrorType errorType;
	private final ActionType actionType;
	// as given (a GUID, or an id where the GUIDs were already replaced), so that it can be written back
	private final String destination;
	private final int destinationId;

	public ErrorAction(ErrorType errorType, ActionType actionType)
	{
		this.errorType = errorType;
		this.actionType = actionType;
		this.destination = null;
		this.destinationId = -1;
	}

	public ErrorAction(IdConverter idConverter, ErrorType errorType, ActionType actionType, String destination)
	{
		this.errorType = errorType;
		this.actionType = actionType;
		this.destination = destination;
		this.destinationId = destination.matches(IdConverter.GUID_OR_FILTER_GUID_REGEX)
			? idConverter.convertGuidToId(destination)
			: Integer.parseInt(destination);
	}

	public ErrorType getErrorType()
	{
		return errorType;
	}

	public ActionType getActionType()
	{
		return actionType;
	}

	/**
	 * @return the destination communication point as given, or null
	 */
	public String getDestination()
	{
		return destination;
	}

	/**
	 * @return the engine id of the destination communication point, or -1 when there is none
	 */
	public int getDestinationId()
	{
		return destinationId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ErrorAction))
		{
			return false;
		}
		ErrorAction other = (ErrorAction) o;
		return errorType == other.errorType
			&& actionType == other.actionType
			&& Objects.equals(destination, other.destination);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(errorType, actionType, destination);
	}
}
