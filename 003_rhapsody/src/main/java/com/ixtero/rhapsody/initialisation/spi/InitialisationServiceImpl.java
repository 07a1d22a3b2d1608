/*
 * Holds the data directory and both ports given at construction and returns them unchanged.
 * Directories are derived as the data directory, then the area, then the name.
 */
package com.ixtero.rhapsody.initialisation.spi;

import com.ixtero.rhapsody.initialisation.InitialisationService;

import java.io.File;

/**
 * The engine's data directory and ports, as the start was given them.
 */
public class InitialisationServiceImpl implements InitialisationService {

	private final File dataDirectory;
	private final int httpPort;
	private final int httpsPort;

	public InitialisationServiceImpl(final File dataDirectory, final int httpPort, final int httpsPort) {

		this.dataDirectory = dataDirectory;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;

	}

	@Override
	public File getDirectory(final String area, final String name) {

		// Only builds the path: data directory d, area "blobs" and name "meta" give d/blobs/meta.
		return new File(new File(dataDirectory, area), name);

	}

	@Override
	public int getHttpPort() {

		return httpPort;

	}

	@Override
	public int getHttpsPort() {

		return httpsPort;

	}

}
