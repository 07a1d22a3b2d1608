/*
 * Hands out one shared Node with id 1 for local and lookup calls, and null for any other id.
 */
package com.ixtero.rhapsody.node.spi;

import com.ixtero.rhapsody.node.Node;
import com.ixtero.rhapsody.node.NodeService;

/**
 * The engine runs as one node, with a fixed id.
 */
public class NodeServiceImpl implements NodeService {

	public static final int LOCAL_NODE_ID = 1;

	private final Node localNode = new NodeImpl(LOCAL_NODE_ID);

	@Override
	public Node getLocalNode() {

		return localNode;

	}

	@Override
	public Node getNode(final int id) {

		return id == LOCAL_NODE_ID ? localNode : null;

	}

	private static final class NodeImpl implements Node {

		private final int id;

		NodeImpl(final int id) {

			this.id = id;

		}

		@Override
		public int getId() {

			return id;

		}

		/**
		 * Equal to any Node implementation with the same id, not only to this class; hashCode
		 * returns the id to stay consistent with equals.
		 */
		@Override
		public boolean equals(final Object other) {

			return other instanceof Node && ((Node) other).getId() == id;

		}

		@Override
		public int hashCode() {

			return id;

		}

	}

}
