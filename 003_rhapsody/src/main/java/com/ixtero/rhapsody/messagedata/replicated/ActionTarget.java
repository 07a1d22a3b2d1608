package com.ixtero.rhapsody.messagedata.replicated;

/**
 * Which of the two stores a message data action is for.
 */
enum ActionTarget {
	META, BODY
}
