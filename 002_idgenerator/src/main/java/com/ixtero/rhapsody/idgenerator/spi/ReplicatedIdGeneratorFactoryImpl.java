/*
 * Routes id generator creation, range allocation and reset through a Replicator, so that every
 * node applies each operation to its own IdGeneratorFactoryImpl delegate. Each operation becomes
 * an action that writes itself into a per-thread ByteBuffer; deserialise reads the leading type
 * byte and rebuilds the matching action on the receiving side. The constructor installs this
 * object as the delegate's allocator, so the delegate's generators call back into allocateRange
 * and reset here. Range results get back to the caller through the nextIdentifiers map, which only
 * the calling node's execution fills.
 */
package com.ixtero.rhapsody.idgenerator.spi;

import com.ixtero.rhapsody.idgenerator.IdGenerator;
import com.ixtero.rhapsody.idgenerator.IdGeneratorException;
import com.ixtero.rhapsody.idgenerator.IdGeneratorFactory;
import com.ixtero.rhapsody.idgenerator.IdGeneratorType;
import com.ixtero.rhapsody.node.Node;
import com.ixtero.rhapsody.replication.Action;
import com.ixtero.rhapsody.replication.ComponentType;
import com.ixtero.rhapsody.replication.Replicable;
import com.ixtero.rhapsody.replication.ReplicationException;
import com.ixtero.rhapsody.replication.Replicator;
import com.ixtero.rhapsody.replication.ReplicatorService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class ReplicatedIdGeneratorFactoryImpl implements IdGeneratorFactory, IdAllocator, Replicable<ReplicatedIdGeneratorFactoryImpl> {

	/**
	 * Wire layout after the type byte: calling node id, name, type ordinal, then allocation size.
	 */
	private final static class AllocateRangeAction extends ActionBase {
		private static final long serialVersionUID = 6589936425171703270L;
		static final int SIZE = 217;
		private final transient Node callingNode;
		private final transient AbstractIdGenerator generator;
		private final int allocationSize;

		AllocateRangeAction(Node callingNode, AbstractIdGenerator generator, int allocation) {
			this.callingNode = callingNode;
			this.generator = generator;
			this.allocationSize = allocation;
		}

		/**
		 * Reads fields in exactly the order serialise writes them; the leading type byte has
		 * already been consumed by deserialise.
		 */
		AllocateRangeAction(IdGeneratorFactoryImpl idGeneratorFactory, ByteBuffer buffer) {
			this.callingNode = Activator.getNode(buffer.getInt());
			this.generator = idGeneratorFactory.getIdGenerator(readName(buffer), IdGeneratorType.fromOrdinal(buffer.getInt()));
			this.allocationSize = buffer.getInt();
		}

		@Override
		public void execute(ReplicatedIdGeneratorFactoryImpl idGeneratorFactory) throws InvocationTargetException {
			try {
				// Each node that executes this advances its own delegate's allocation for the
				// generator, so the stores on every node move by the same amount.
				long nextIdentifier = idGeneratorFactory.delegate.allocateRange(generator, allocationSize);
				Node localNode = Activator.getLocalNode();
				// Only the node that started the allocation keeps the result, for allocateRange to
				// collect after replicate returns.
				if (localNode.equals(callingNode)) {
					idGeneratorFactory.nextIdentifiers.put(generator, nextIdentifier);
				}
			} catch (IdGeneratorException e) {
				throw new InvocationTargetException(e);
			}
		}

		@Override
		public ByteBuffer serialise() {
			// The buffer comes back cleared and is shared per thread, so a later serialise on the
			// same thread overwrites what this one wrote.
			ByteBuffer buffer = ACTION_BUFFERS.get();
			buffer.put(ACTION_ALLOCATERANGE);
			buffer.putInt(callingNode.getId());
			writeName(buffer, generator.getName());
			buffer.putInt(generator.getType().ordinal());
			buffer.putInt(allocationSize);
			return buffer;
		}

	}

	/**
	 * Wire layout after the type byte: name, then type ordinal.
	 */
	private final static class CreateIdGeneratorAction extends ActionBase {
		private static final long serialVersionUID = -7082286926789282794L;
		static final int SIZE = 209;
		private final String name;
		private final IdGeneratorType type;

		CreateIdGeneratorAction(String name, IdGeneratorType type) {
			this.name = name;
			this.type = type;
		}

		CreateIdGeneratorAction(IdGeneratorFactoryImpl idGeneratorFactory, ByteBuffer buffer) {
			this.name = readName(buffer);
			this.type = IdGeneratorType.fromOrdinal(buffer.getInt());
		}

		@Override
		public void execute(ReplicatedIdGeneratorFactoryImpl idGeneratorFactory) {
			idGeneratorFactory.delegate.createIdGenerator(name, type);
		}

		@Override
		public ByteBuffer serialise() {
			ByteBuffer buffer = ACTION_BUFFERS.get();
			buffer.put(ACTION_CREATEIDGENERATOR);
			writeName(buffer, name);
			buffer.putInt(type.ordinal());
			return buffer;
		}
	}

	/**
	 * Shared base for all three actions, supplying the length-prefixed name encoding they use.
	 */
	private abstract static class ActionBase implements Action<ReplicatedIdGeneratorFactoryImpl> {

		ActionBase() {
			super();
		}

		public boolean loopback() {
			return true;
		}

		public boolean waitForPeers() {
			return true;
		}

		@Override
		public abstract void execute(ReplicatedIdGeneratorFactoryImpl idGeneratorFactory) throws InvocationTargetException;

		public abstract ByteBuffer serialise();

		/**
		 * A name is written as its char count followed by two bytes per char; "abc" takes 4 + 3 *
		 * 2 = 10 bytes.
		 */
		void writeName(ByteBuffer buffer, String name) {
			buffer.putInt(name.length());
			for (int index = 0; index < name.length(); index++) {
				buffer.putChar(name.charAt(index));
			}
		}

		/**
		 * Reads the int count first, then exactly that many chars, mirroring writeName.
		 */
		String readName(ByteBuffer buffer) {
			final int length = buffer.getInt();
			StringBuilder builder = new StringBuilder();
			for (int index = 0; index < length; index++) {
				builder.append(buffer.getChar());
			}
			return builder.toString();
		}

	}

	/**
	 * Wire layout after the type byte: name, type ordinal, then the long reset value.
	 */
	private final static class ResetAction extends ActionBase {

		private static final long serialVersionUID = -3846297594363590288L;
		static final int SIZE = 217;
		private final transient AbstractIdGenerator generator;
		private final long value;

		ResetAction(AbstractIdGenerator generator, long value) {
			this.generator = generator;
			this.value = value;
		}

		ResetAction(IdGeneratorFactoryImpl idGeneratorFactory, ByteBuffer buffer) {
			this.generator = idGeneratorFactory.getIdGenerator(readName(buffer),
					IdGeneratorType.fromOrdinal(buffer.getInt()));
			this.value = buffer.getLong();
		}

		@Override
		public void execute(ReplicatedIdGeneratorFactoryImpl idGeneratorFactory) throws InvocationTargetException {
			try {
				idGeneratorFactory.delegate.reset(generator, value);
			} catch (IdGeneratorException e) {
				throw new InvocationTargetException(e);
			}
		}

		@Override
		public ByteBuffer serialise() {
			ByteBuffer buffer = ACTION_BUFFERS.get();
			buffer.put(ACTION_RESET);
			writeName(buffer, generator.getName());
			buffer.putInt(generator.getType().ordinal());
			buffer.putLong(value);
			return buffer;
		}
	}

	private static final String[] messages = new String[] {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("") };

	/**
	 * One buffer per thread, sized to the largest of the three action SIZE constants, which is
	 * 217.
	 */
	static final ThreadLocal<ByteBuffer> ACTION_BUFFERS = new ThreadLocal<ByteBuffer>() {
		@Override
		protected ByteBuffer initialValue() {
			return ByteBuffer.allocate(Math.max(Math.max(CreateIdGeneratorAction.SIZE, AllocateRangeAction.SIZE),
					ResetAction.SIZE));
		}

		@Override
		public ByteBuffer get() {
			ByteBuffer buffer = super.get();
			// Clearing resets position and limit, so every serialise starts writing at offset
			// zero.
			buffer.clear();
			return buffer;
		}

	};

	/**
	 * These type bytes are written first by serialise and matched by the switch in deserialise.
	 */
	private static final byte ACTION_CREATEIDGENERATOR = 0x1;

	private static final byte ACTION_ALLOCATERANGE = 0x2;

	private static final byte ACTION_RESET = 0x3;

	final IdGeneratorFactoryImpl delegate;
	private final Replicator<ReplicatedIdGeneratorFactoryImpl> replicator;
	/**
	 * Holds a range result only between the local execution of an AllocateRangeAction and its
	 * removal in allocateRange.
	 */
	final Map<AbstractIdGenerator, Long> nextIdentifiers = new HashMap<AbstractIdGenerator, Long>();

	/**
	 * Unmasks a message string stored XOR-masked with a rotating five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 76;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 110;
					break;
				case 3:
					mask = 88;
					break;
				default:
					mask = 2;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	ReplicatedIdGeneratorFactoryImpl(ReplicatorService replicatorService, IdGeneratorFactoryImpl idGeneratorFactory) {
		super();
		this.delegate = idGeneratorFactory;
		this.replicator = replicatorService.<ReplicatedIdGeneratorFactoryImpl> createReplicator(this);
		// Registration happens last, after the replicator exists, because the delegate calls back
		// into allocateRange and reset through it.
		idGeneratorFactory.setAllocator(this);
	}

	@Override
	public IdGenerator createIdGenerator(final String name,
			IdGeneratorType type) throws IdGeneratorException {
		// An existing generator is returned without replicating anything.
		AbstractIdGenerator idGenerator = delegate.getIdGenerator(name, type);
		if (idGenerator == null) {
			// Names longer than the store's limit are rejected before any action is sent to peers.
			if (name.length() > IdGeneratorStore.MAX_NAME_CHARS) {
				throw new IllegalArgumentException(messages[3]);
			}
			try {
				replicator.replicate(new CreateIdGeneratorAction(name,
						type));
			} catch (ReplicationException e) {
				throw new IdGeneratorException(messages[2] + name
						+ messages[1], e);
			}
			// The second lookup relies on the create action having run against the local delegate
			// by the time replicate returns.
			idGenerator = delegate.getIdGenerator(name, type);
			assert idGenerator != null;
		}
		return idGenerator;
	}

	@Override
	public Set<IdGenerator> getIdGenerators() {
		return delegate.getIdGenerators();
	}

	@Override
	public long allocateRange(AbstractIdGenerator generator, int allocation) throws IdGeneratorException {
		try {
			// The local node is recorded in the action so that only this node's execution stores
			// the result.
			replicator.replicate(new AllocateRangeAction(Activator.getLocalNode(), generator, allocation));
			// Removing the entry leaves the map empty again for the next allocation of this
			// generator.
			Long nextIdentifier = nextIdentifiers.remove(generator);
			assert nextIdentifier != null;
			return nextIdentifier;
		} catch (ReplicationException e) {
			throw new IdGeneratorException(messages[4] + generator.getName() + messages[1], e);
		}
	}

	@Override
	public void reset(AbstractIdGenerator generator, long value) throws IdGeneratorException {
		try {
			replicator.replicate(new ResetAction(generator, value));
		} catch (ReplicationException e) {
			throw new IdGeneratorException(messages[0] + generator.getName() + messages[1], e);
		}
	}

	public Action<ReplicatedIdGeneratorFactoryImpl> deserialise(ByteBuffer buffer) {
		Action<ReplicatedIdGeneratorFactoryImpl> action;
		// The first byte chooses the action class; each constructor then consumes the rest of that
		// action's fields from the same buffer.
		int actionType = buffer.get();
		switch (actionType) {
			case ACTION_ALLOCATERANGE:
				action = new AllocateRangeAction(delegate, buffer);
				break;
			case ACTION_CREATEIDGENERATOR:
				action = new CreateIdGeneratorAction(delegate, buffer);
				break;
			case ACTION_RESET:
				action = new ResetAction(delegate, buffer);
				break;
			default:
				// An unknown type byte fails here, with an assertion error when assertions are
				// enabled and otherwise an IllegalStateException.
				assert false;
				throw new IllegalStateException(messages[5]);
		}

		return action;
	}

	@Override
	public ReplicatedIdGeneratorFactoryImpl getComponent() {
		return this;
	}

	public ComponentType getComponentType() {
		return ComponentType.REPLICATED_IDENTIFIER_GENERATOR;
	}

	/**
	 * Returns a fixed 0 for every instance of this component type.
	 */
	public int getInstanceIdentifier() {
		return 0;
	}

	/**
	 * Shutdown and backup are passed straight to the delegate without replication.
	 */
	public void shutdown() throws IOException {
		delegate.shutdown();
	}

	@Override
	public void backup(File backupRoot) throws IOException {
		delegate.backup(backupRoot);
	}

}
