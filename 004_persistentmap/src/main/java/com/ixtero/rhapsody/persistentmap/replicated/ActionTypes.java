package com.ixtero.rhapsody.persistentmap.replicated;

/**
 * The persistent map actions; the ordinal is sent to peers.
 */
enum ActionTypes {
	INSERT, DELETE
}
