/* Stand-in, not the original library interface: compares a search key with a record stored in a B-tree node. */
package org.openrdf.sesame.sailimpl.nativerdf.btree;

public interface BTreeValueComparator {

	int compareBTreeValues(byte[] key, byte[] data, int offset, int length);
}
