package com.ixtero.rhapsody.idgenerator.spi;

import com.ixtero.rhapsody.btree.BTreeConfiguration;
import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.BTreeServiceException;
import com.ixtero.rhapsody.idgenerator.IdGenerator;
import com.ixtero.rhapsody.idgenerator.IdGeneratorType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.openrdf.sesame.sailimpl.nativerdf.btree.BTree;
import org.openrdf.sesame.sailimpl.nativerdf.btree.BTreeIterator;
import org.openrdf.sesame.sailimpl.nativerdf.btree.BTreeValueComparator;
import org.openrdf.util.ByteArrayUtil;

/**
 * Provides persistent storage for the ID generator database. This class uses a {@link BTreeService}
 * to obtain a mini-btree, which stores the current counters for all ID generators.
 */
final class IdGeneratorStore {

    final static int MAX_NAME_CHARS = 100;
    private final static int KEY_SIZE = (MAX_NAME_CHARS * 2) + 4;
    final static int VALUE_SIZE = (KEY_SIZE + 8);

    /** Encoded message text, decoded on class initialisation. */
    private static final String MESSAGE = decode("");

    private final BTree btree;
    private final byte[] internalBuffer;
    private final ByteBuffer buffer;

    /**
     * Constructs a new store to store it's persisted state in the specified store file and metadata store.
     *
     * @param   btreeService                the service providing access to tree files.
     * @param   idStore                     the database holding the persisted state.
     */
    IdGeneratorStore(BTreeService btreeService, final File idStore) throws BTreeServiceException {
        this.internalBuffer = new byte[VALUE_SIZE];
        this.buffer = ByteBuffer.wrap(internalBuffer);

        this.btree = btreeService.getBTree(new BTreeConfiguration() {
            private final BTreeValueComparator COMPARATOR = new BTreeValueComparator() {
                public int compareBTreeValues(byte[] key, byte[] data, int offset, int length) {
                    length = Math.min(key.length, KEY_SIZE);
                    return ByteArrayUtil.compareRegion(key, 0, data, offset, length);
                }
            };
            public BTreeValueComparator getComparator() {
                return COMPARATOR;
            }

            public File getFile() {
                return idStore;
            }

            public int getRecordSize() {
                return VALUE_SIZE;
            }
        });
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
                    key = 117;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Atomically allocates the next Id range to the specified IdGenerator. Each range is alloted
     * according to the following invariant: <code>nextRangeStart = rangeStart + length</code>.
     *
     * @param   idGenerator         the IdGenerator for which the next range will be supplied.
     * @param   length              the length of the alloted ID range.
     * @return  the <b>first</b> id within the ID range; the id allocator is then free to use all IDs
     *          from <code>rangeStart</code> up to, but excluding, <code>rangeStart + length</code>.
     * @throws  IOException         if the store cannot be read or updated.
     */
    synchronized long allocateRange(IdGenerator idGenerator, long length) throws IOException {
        byte[] key = serialize(idGenerator.getName(), idGenerator.getType(), length);
        byte[] value = btree.get(key);
        long nextIdentifier;

        if (value == null) {
            nextIdentifier = 1;
        }
        else {
            nextIdentifier = ByteArrayUtil.getLong(value, KEY_SIZE);
        }

        /* Calculate allocation of the requested range, and persist the new next identifier. */
        long allocatedValue = nextIdentifier + length;
        byte[] newRecord = serialize(idGenerator.getName(), idGenerator.getType(), allocatedValue);
        btree.insert(newRecord);
        btree.sync();
        return nextIdentifier;
    }

    /**
     * Resets the next identifier returned by {@link #allocateRange(IdGenerator, long)}.
     *
     * @param   idGenerator     the IdGenerator for which the next ID range will be reset.
     * @param   nextIdentifier  the new value to set as the next identifier.
     * @throws  IOException     if the store cannot be updated.
     */
    synchronized void reset(IdGenerator idGenerator, long nextIdentifier) throws IOException {
        byte[] newRecord = serialize(idGenerator.getName(), idGenerator.getType(), nextIdentifier);
        btree.insert(newRecord);
        btree.sync();
    }

    /**
     * Serialises a ID generator metadata record, ready for insertion into, or update of the B-Tree.
     *
     * @param   name                    the name of the ID generator.
     * @param   type                    the type of the ID generator.
     * @param   nextIdentifier          the ID counter value.
     * @return  a byte array containing the serialised record.
     */
    private synchronized byte[] serialize(String name, IdGeneratorType type, long nextIdentifier) {
        if (name.length() > MAX_NAME_CHARS) {
            throw new IllegalArgumentException(MESSAGE);
        }

        buffer.clear();
        for (int i = 0; i < name.length(); i++) {
            buffer.putChar(name.charAt(i));
        }

        for (int i = (name.length() * 2); i < MAX_NAME_CHARS * 2; i++)
            buffer.put((byte) 0);

        buffer.putInt(type.ordinal());
        buffer.putLong(nextIdentifier);
        return internalBuffer;
    }


    /**
     * Obtains a list of the persisted state of all IdGenerators, which is used by the IdGeneratorFactory.
     *
     * @param   factory                 the factory that is requesting the initialisation of it's state.
     * @return  the (unordered) list of IdGenerator instances.
     * @throws  IOException             if the store cannot be read.
     */
    synchronized List<AbstractIdGenerator> loadIdGenerators(IdAllocator factory) throws IOException {
        List<AbstractIdGenerator> idGeneratorList = new ArrayList<AbstractIdGenerator>();
        BTreeIterator iter = btree.iterateAll();
        for (byte[] serialised = iter.next(); serialised != null; serialised = iter.next()) {
            AbstractIdGenerator idGenerator = deserializeIdGenerator(factory, serialised);
            idGeneratorList.add(idGenerator);
        }

        return idGeneratorList;
    }

    /**
     * Deserializes the byte[] containing the IdGenerator metadata, and constructs a fully initialised
     * IdGenerator instance using the supplied IdAllocator.
     *
     * @param   factory                     the IdAllocator for the new IdGenerators.
     * @param   serialised                  the serialised IdGenerator metadata.
     * @return  a new IdGenerator, based on the serialised value.
     */
    private AbstractIdGenerator deserializeIdGenerator(IdAllocator factory, byte[] serialised) {
        ByteBuffer buf = ByteBuffer.wrap(serialised);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < MAX_NAME_CHARS * 2; i += 2) {
            char c = buf.getChar();
            if (c != 0)
                builder.append(c);
        }

        int ordinal = buf.getInt();
        IdGeneratorType type = IdGeneratorType.fromOrdinal(ordinal);
        long nextIdentifier = buf.getLong();

        if (IdGeneratorType.HIGH_LOW == type) {
            return new HighLowIdGenerator(builder.toString(), factory, nextIdentifier);
        }
        else {
            return new OrderedIdGenerator(builder.toString(), factory, nextIdentifier);
        }
    }

    /**
     * Closes the Store, after which this Store instance cannot be used.
     *
     * @throws IOException      if the store cannot be closed.
     */
    synchronized void close() throws IOException {
        btree.close();
    }


    /**
     * Backs up the ID generator store to the specified file.
     *
     * @param   backupFile      the file to backup to.
     * @throws  IOException     if the backup cannot be written.
     */
    void backup(File backupFile) throws IOException {
        btree.backup(backupFile);
    }

}
