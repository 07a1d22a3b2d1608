/*
 * Gives a Sesame B-tree for a configuration, or a BTreeServiceException.
 */
package com.ixtero.rhapsody.btree;

import org.openrdf.sesame.sailimpl.nativerdf.btree.BTree;

public interface BTreeService {

	BTree getBTree(BTreeConfiguration configuration) throws BTreeServiceException;

}
