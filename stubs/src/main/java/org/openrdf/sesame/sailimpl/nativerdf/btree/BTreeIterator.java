/* Stand-in, not the original library interface: an iterator over B-tree records, written from its callers. */
package org.openrdf.sesame.sailimpl.nativerdf.btree;

import java.io.IOException;

public interface BTreeIterator {

	/** The next record, or null at the end. */
	byte[] next() throws IOException;

	void close() throws IOException;
}
