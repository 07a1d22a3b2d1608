/*
 * The settings a blob store opens with: directory, extension, records per file and record size.
 */
package com.ixtero.rhapsody.blobstore;

import java.io.File;

public interface Configuration {

	File getDirectory();

	String getExtension();

	boolean forceOnClose();

	int getNumberOfRecords();

	short getRecordSize();

}
