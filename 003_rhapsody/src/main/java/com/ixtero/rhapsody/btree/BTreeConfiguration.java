/*
 * Where a B-tree file lives, how its values compare and its record size.
 */
package com.ixtero.rhapsody.btree;

import java.io.File;

import org.openrdf.sesame.sailimpl.nativerdf.btree.BTreeValueComparator;

public interface BTreeConfiguration {

	File getFile();

	BTreeValueComparator getComparator();

	int getRecordSize();

}
