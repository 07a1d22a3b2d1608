/*
 * A node of the engine, identified by its integer id.
 */
package com.ixtero.rhapsody.node;

public interface Node {

	int getId();

}
