/*
 * Opens a B-tree file with a fixed block size and the configured record size and comparator. It
 * creates the parent directories first and wraps a failed open in BTreeServiceException.
 */
package com.ixtero.rhapsody.btree.spi;

import com.ixtero.rhapsody.btree.BTreeConfiguration;
import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.BTreeServiceException;

import java.io.File;
import java.io.IOException;

import org.openrdf.sesame.sailimpl.nativerdf.btree.BTree;

public class BTreeServiceImpl implements BTreeService {

	private static final int BLOCK_SIZE = 4096;

	@Override
	public BTree getBTree(final BTreeConfiguration configuration) throws BTreeServiceException {

		// The path is made absolute so getParentFile is not null for a bare file name.
		File file = configuration.getFile().getAbsoluteFile();
		file.getParentFile().mkdirs();
		try {
			return new BTree(file, BLOCK_SIZE, configuration.getRecordSize(), configuration.getComparator());
		} catch (IOException e) {
			throw new BTreeServiceException("Could not open the B-tree " + file, e);
		}

	}

}
