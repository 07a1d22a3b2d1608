/*
 * Supplies the persistent map that belongs to a given communication point, and copies the stored
 * data into a backup directory.
 */
package com.ixtero.rhapsody.persistentmap;

import com.ixtero.rhapsody.module.communicationpoint.CommunicationPointInfo;

import java.io.File;
import java.io.IOException;

public interface PersistentMapService {
	PersistentMap getPersistentMap(CommunicationPointInfo communicationPoint);
	
	void backup(File directory) throws IOException;
}
