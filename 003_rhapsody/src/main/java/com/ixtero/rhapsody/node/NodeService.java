package com.ixtero.rhapsody.node;

public interface NodeService {

	Node getLocalNode();

	/** The node with that id, or null when there is none. */
	Node getNode(int id);

}
