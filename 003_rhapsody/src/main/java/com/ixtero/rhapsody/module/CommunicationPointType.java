/*
 * A communication point type that a module registers: its registry id, a factory for instances,
 * and its class loader.
 */
package com.ixtero.rhapsody.module;

import com.ixtero.rhapsody.module.communicationpoint.CommunicationPoint;
import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointInfo;

public interface CommunicationPointType extends ComponentType {

	String getID();

	CommunicationPoint createInstance(CommunicationPointInfo info) throws ComponentTypeCreationException;

	ClassLoader getClassLoader();

}
