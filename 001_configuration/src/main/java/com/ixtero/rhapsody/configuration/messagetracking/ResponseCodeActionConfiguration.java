package com.ixtero.rhapsody.configuration.messagetracking;

/**
 * The handling of a response, matched to its tracked message, by its response code.
 */
public interface ResponseCodeActionConfiguration
{
	/**
	 * How the response acknowledges the tracked message. Its token is the constant's name.
	 */
	public enum AcknowledgmentType
	{
		ACCEPT,
		ERROR,
		REJECT;

		/**
		 * @param token the constant's name, or null
		 * @return the type, or null when token is null
		 */
		public static AcknowledgmentType decodeValue(String token)
		{
			return token == null ? null : valueOf(token);
		}
	}

	public void setAcknowledgementType(AcknowledgmentType acknowledgementType);

	public AcknowledgmentType getAcknowledgmentType();

	public void setAction(ActionType action);

	public ActionType getAction();

	public void setResendOriginal(boolean resendOriginal);

	public boolean isResendOriginal();

	public void setNotify(boolean notify);

	public boolean isNotify();
}
