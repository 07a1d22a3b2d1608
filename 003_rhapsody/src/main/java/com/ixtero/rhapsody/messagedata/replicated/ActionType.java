package com.ixtero.rhapsody.messagedata.replicated;

/**
 * The message data actions; the ordinal is the action's first byte on the wire.
 */
enum ActionType {
	CREATE_MESSAGE_DATA, WRITE_MESSAGE_DATA, CLOSE_MESSAGE_DATA;

	static final ActionType[] ACTION_TYPES = values();
}
