package com.ixtero.rhapsody.configuration.messagetracking;

/**
 * The action taken for a response code or a tracking error. Its token (in scheme files and
 * in a communication point's scheme overrides) is the constant's name.
 */
public enum ActionType
{
	NO_OPERATION,
	REROUTE_TO_COMM_POINT;

	/**
	 * @param token the constant's name, or null
	 * @return the action, or null when token is null
	 */
	public static ActionType decodeValue(String token)
	{
		return token == null ? null : valueOf(token);
	}
}
