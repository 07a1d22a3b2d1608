/*
 * Instances are set up through configure, which may be interrupted, and released through cleanup.
 */
package com.ixtero.rhapsody.module.communicationpoint;

/**
 * A module's communication point instance.
 */
public interface CommunicationPoint {

	void configure(CommunicationPointConfiguration configuration) throws CommunicationPointException, InterruptedException;

	void cleanup() throws CommunicationPointException;

}
