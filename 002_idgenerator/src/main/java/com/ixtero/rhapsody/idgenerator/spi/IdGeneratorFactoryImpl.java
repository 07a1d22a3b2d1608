package com.ixtero.rhapsody.idgenerator.spi;

import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.BTreeServiceException;
import com.ixtero.rhapsody.idgenerator.IdGenerator;
import com.ixtero.rhapsody.idgenerator.IdGeneratorException;
import com.ixtero.rhapsody.idgenerator.IdGeneratorFactory;
import com.ixtero.rhapsody.idgenerator.IdGeneratorType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The IdGenerator factory provides a set of ID generators, and related functionality. This class is
 * provided as an SPI. Store access is guarded by a lock, so that concurrent allocations and resets
 * are serialised.
 */
public final class IdGeneratorFactoryImpl implements IdGeneratorFactory, IdAllocator {

    /** Encoded message texts, decoded on class initialisation. */
    private static final String[] MESSAGES = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private final Map<IdGeneratorKey, AbstractIdGenerator> idGenerators;
    private final IdGeneratorStore store;
    private volatile boolean shutdown;
    private final Lock lock;
    private IdAllocator allocator = this;

    /**
     * Constructs a new factory to store it's persisted state in the specified store file and metadata store.
     *
     * @param   btreeService                the service providing access to tree files.
     * @param   idStore                     the database holding the persisted state.
     */
    IdGeneratorFactoryImpl(BTreeService btreeService, File idStore) throws IOException, BTreeServiceException {
        idGenerators = new HashMap<IdGeneratorKey, AbstractIdGenerator>();
        shutdown = false;
        lock = new ReentrantLock();
        store = new IdGeneratorStore(btreeService, idStore);
        List<AbstractIdGenerator> generatorList;
        try {
            generatorList = store.loadIdGenerators(this);
        }
        catch (IOException e) {
            store.close();
            throw e;
        }
        for (AbstractIdGenerator idGenerator : generatorList) {
            idGenerators.put(new IdGeneratorKey(idGenerator.getName(), idGenerator.getType()), idGenerator);
        }
    }

    /**
     * Reverses the character-wise XOR encoding of a message text.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Looks up a specific IdGenerator from the factory. This method will only return an IdGenerator if one
     * exists that has the specified name AND also matches the specified type.
     *
     * This method is synchronized, which means that calls will block until completion.
     *
     * @param       name            the name of the IdGenerator.
     * @param       type            the type of the IdGenerator.
     * @return      the requested IdGenerator, or null if not found.
     */
    synchronized AbstractIdGenerator getIdGenerator(String name, IdGeneratorType type) {
        return idGenerators.get(new IdGeneratorKey(name, type));
    }

    /**
     * Obtains the set of all IdGenerator instances managed by this factory. This method returns a <i>copy</i>
     * of the Set containing all known IdGenerator instances.
     *
     * @return      the set of all IdGenerator's managed by this factory.
     */
    public synchronized Set<IdGenerator> getIdGenerators() {
        Set<IdGenerator> idGenerators = new HashSet<IdGenerator>();
        for (IdGeneratorKey key : this.idGenerators.keySet()) {
            idGenerators.add(this.idGenerators.get(key));
        }
        return idGenerators;
    }

    /**
     * Obtains the IdGenerator with the specified name and type, creating it if none exists yet.
     *
     * @param   name            the name of the IdGenerator.
     * @param   idGeneratorType the type of the IdGenerator.
     * @return  the existing or newly created IdGenerator instance.
     */
    public synchronized IdGenerator createIdGenerator(String name, IdGeneratorType idGeneratorType) {
        AbstractIdGenerator idGenerator = getIdGenerator(name, idGeneratorType);
        if (null == idGenerator) {
            if (name.length() > IdGeneratorStore.MAX_NAME_CHARS) {
                throw new IllegalArgumentException(MESSAGES[0]);
            }

            switch (idGeneratorType) {
                case HIGH_LOW:
                    idGenerator = new HighLowIdGenerator(name, allocator);
                    break;
                case ORDERED:
                    idGenerator = new OrderedIdGenerator(name, allocator);
                    break;
                default:
                    assert false;
                    throw new AssertionError(MESSAGES[1]);
            }
            idGenerators.put(new IdGeneratorKey(name, idGeneratorType), idGenerator);
        }

        return idGenerator;
    }

    /**
     * Makes the allocator, a replicated factory over this one, the one that every IdGenerator allocates through.
     */
    synchronized void setAllocator(IdAllocator allocator) {
        this.allocator = allocator;
        for (AbstractIdGenerator idGenerator : idGenerators.values()) {
            idGenerator.setAllocator(allocator);
        }
    }

    /**
     * Obtains a new identifier range, of length <code>length</code>, which is <strong>guaranteed</strong>
     * to be unused by any client. This method 'consumes' the requested identifier range.
     *
     * @param   idGenerator             the IdGenerator requesting the next identifier range.
     * @param   length                  the desired identifier range length.
     * @return  the first identifier of the allocated range.
     * @throws  IdGeneratorException    if an error occurs allocating the next set of identifiers.
     */
    public long allocateRange(AbstractIdGenerator idGenerator, int length) throws IdGeneratorException {
        if (shutdown)
            throw new IllegalStateException(MESSAGES[3]);

        lock.lock();
        try {
            return store.allocateRange(idGenerator, length);
        }
        catch (IOException e) {
            throw new IdGeneratorException(MESSAGES[4], e);
        }
        finally {
            lock.unlock();
        }
    }

    public void reset(AbstractIdGenerator idGenerator, long nextId) throws IdGeneratorException {
        if (shutdown)
            throw new IllegalStateException(MESSAGES[3]);

        lock.lock();
        try {
            store.reset(idGenerator, nextId);
        }
        catch (IOException e) {
            throw new IdGeneratorException(MESSAGES[2], e);
        }
        finally {
            lock.unlock();
        }

    }

    //-----------------------------------------------
    // Store Maintenance Methods.
    //-----------------------------------------------

    /**
     * Shuts down the store and forgets the cached IdGenerators. State information is
     * not lost, because an IdGenerator cannot provide an identifier unless a range of identifiers has
     * first been allocated in the Store.
     *
     * @throws IOException      if the store cannot be closed.
     */
    public synchronized void shutdown() throws IOException {
        shutdown = true;
        store.close();
        idGenerators.clear();
    }

    /**
     * Backs up the persisted ID generator details.
     *
     * @throws IOException      if the backup cannot be written.
     */
    public void backup(File backupFile) throws IOException {
        lock.lock();
        try {
            store.backup(backupFile);
        }
        finally {
            lock.unlock();
        }
    }


    //---------------------------------------------------
    // Static Inner Classes.
    //---------------------------------------------------

    /**
     * Provides a hashable for use as searchable key, and performing a lookup against the
     * map of IdGenerator instances.
     */
    final static class IdGeneratorKey {

        private final String name;
        private final IdGeneratorType type;

        /**
         * Constructor, which provides the name and type of the IdGenerator.
         *
         * @param name              the name of the IdGenerator.
         * @param type              the type of the IdGenerator.
         */
        IdGeneratorKey(String name, IdGeneratorType type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Definition of equals for this hashable key object.
         *
         * @param   other       a reference to the object to compare.
         * @return  true if the object is equal to this, false otherwise.
         */
        public boolean equals(Object other) {
            if (this == other)
                return true;

            if (other instanceof IdGeneratorKey) {
                IdGeneratorKey otherKey = (IdGeneratorKey) other;
                if ((name.equals(otherKey.name)) && (type == otherKey.type))
                    return true;
            }

            return false;
        }

        /**
         * Obtains the hash code of this key object.
         *
         * @return  the hash code of this key object.
         */
        public int hashCode() {
            return name.hashCode() | type.hashCode();
        }

    }
}
