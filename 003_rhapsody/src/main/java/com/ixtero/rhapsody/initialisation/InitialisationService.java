package com.ixtero.rhapsody.initialisation;

import java.io.File;

/**
 * The engine's working area and ports.
 */
public interface InitialisationService {

	/** A directory under the engine's data directory, named by the two parts; the caller creates it. */
	File getDirectory(String area, String name);

	int getHttpPort();

	int getHttpsPort();

}
