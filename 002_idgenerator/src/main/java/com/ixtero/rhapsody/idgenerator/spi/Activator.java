/*
 * Builds the id generator factory at start by wrapping a local factory, made over the B-tree
 * service and the id store file, in a replicated one that uses the replicator service. stop shuts
 * that factory down. The node service is kept in a static field so the static getNode and
 * getLocalNode can look up nodes. Those lookups therefore need an Activator to have been
 * constructed first.
 */
package com.ixtero.rhapsody.idgenerator.spi;

import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.BTreeServiceException;
import com.ixtero.rhapsody.idgenerator.IdGeneratorFactory;
import com.ixtero.rhapsody.node.Node;
import com.ixtero.rhapsody.node.NodeService;
import com.ixtero.rhapsody.replication.ReplicatorService;

import java.io.File;
import java.io.IOException;

/**
 * Starts and stops the id generator: the factory over the id store file, replicated through the replicator.
 */
public final class Activator {

    /**
     * volatile, so a node service set by the constructor on one thread is seen by lookups on
     * others; each new Activator replaces the one before.
     */
    private static volatile NodeService nodeService;

    private final ReplicatedIdGeneratorFactoryImpl factory;

    public Activator(NodeService nodeService, BTreeService btreeService, ReplicatorService replicatorService, File idStore)
            throws IOException, BTreeServiceException {
        Activator.nodeService = nodeService;
        // Creating the local factory may fail with IOException or BTreeServiceException, which the
        // constructor passes on.
        factory = new ReplicatedIdGeneratorFactoryImpl(replicatorService, new IdGeneratorFactoryImpl(btreeService, idStore));
    }

    public IdGeneratorFactory getIdGeneratorFactory() {
        return factory;
    }

    public void stop() throws IOException {
        factory.shutdown();
    }

    /**
     * Looks up through the node service set by the most recent constructor; before any
     * construction the field is null and this throws NullPointerException.
     */
    static Node getNode(int nodeId) {
        return nodeService.getNode(nodeId);
    }

    static Node getLocalNode() {
        return nodeService.getLocalNode();
    }
}
