/*
 * Checks the engine's named id generators: HIGH_LOW and ORDERED sequences, the limit on name
 * length, persistence across restarts, backup, and the replication of each change. Generators are
 * got by name from the factory, and after a restart, asking again for an existing name continues
 * its sequence. The last two tests build the id generator Activator directly from node, B-tree and
 * replicator services and a file; the backup test points that file at the backup, so the copy
 * opens with the same next ids.
 */
package com.ixtero.rhapsody.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.btree.spi.BTreeServiceImpl;
import com.ixtero.rhapsody.idgenerator.IdGenerator;
import com.ixtero.rhapsody.idgenerator.IdGeneratorFactory;
import com.ixtero.rhapsody.idgenerator.IdGeneratorType;
import com.ixtero.rhapsody.idgenerator.spi.Activator;
import com.ixtero.rhapsody.node.spi.NodeServiceImpl;
import com.ixtero.rhapsody.replication.Action;
import com.ixtero.rhapsody.replication.Replicable;
import com.ixtero.rhapsody.replication.ReplicationException;
import com.ixtero.rhapsody.replication.Replicator;
import com.ixtero.rhapsody.replication.spi.ReplicatorServiceImpl;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IdGeneratorJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void namedSequencesAreUniqueAndSurviveARestart() throws Exception {
		File data = folder.newFolder();
		Engine engine = new Engine(data);
		IdGeneratorFactory factory = engine.getIdGeneratorFactory();
		IdGenerator highLow = factory.createIdGenerator("messages", IdGeneratorType.HIGH_LOW);
		IdGenerator ordered = factory.createIdGenerator("routes", IdGeneratorType.ORDERED);
		Set<Long> given = new HashSet<Long>();
		long previous = 0;
		// HIGH_LOW ids rise and never repeat within the run; ORDERED starts at 1 and goes up by
		// one.
		for (int i = 0; i < 5; i++) {
			long id = highLow.nextId();
			assertTrue(id > previous);
			assertTrue(given.add(id));
			previous = id;
		}
		assertEquals(1, ordered.nextId());
		assertEquals(2, ordered.nextId());
		assertEquals(2, factory.getIdGenerators().size());
		try {
			// A name of 101 characters throws IllegalArgumentException and adds no generator,
			// since only two are found after the restart.
			factory.createIdGenerator(new String(new char[101]).replace('\0', 'x'), IdGeneratorType.ORDERED);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		engine.stop();

		engine = new Engine(data);
		factory = engine.getIdGeneratorFactory();
		assertEquals(2, factory.getIdGenerators().size());
		// HIGH_LOW moves on to its next block of 1000, ORDERED goes on by one
		assertEquals(1001, factory.createIdGenerator("messages", IdGeneratorType.HIGH_LOW).nextId());
		IdGenerator reopened = factory.createIdGenerator("routes", IdGeneratorType.ORDERED);
		assertEquals(3, reopened.nextId());
		// reset(50) makes 50 the next id; the third engine gives 51, so the reset and the
		// allocation after it were persisted.
		reopened.reset(50);
		assertEquals(50, reopened.nextId());
		engine.stop();

		engine = new Engine(data);
		assertEquals(51, engine.getIdGeneratorFactory().createIdGenerator("routes", IdGeneratorType.ORDERED).nextId());
		engine.stop();
	}

	@Test
	public void backupOpensWithTheSameNextIds() throws Exception {
		Engine engine = new Engine(folder.newFolder());
		IdGenerator ordered = engine.getIdGeneratorFactory().createIdGenerator("routes", IdGeneratorType.ORDERED);
		// Two ids are taken, so the copy opened from the backup must hand out 3 next.
		ordered.nextId();
		ordered.nextId();
		File backup = new File(folder.newFolder(), "ids");
		engine.getIdGeneratorFactory().backup(backup);
		engine.stop();

		Activator copy = new Activator(new NodeServiceImpl(), new BTreeServiceImpl(), new ReplicatorServiceImpl(), backup);
		assertEquals(3, copy.getIdGeneratorFactory().createIdGenerator("routes", IdGeneratorType.ORDERED).nextId());
		copy.stop();
	}

	@Test
	public void allocationsAndResetsPassTheReplicator() throws Exception {
		final AtomicInteger replicated = new AtomicInteger();
		// Wraps each replicator the service creates so that every replicate call is counted before
		// it is passed on unchanged.
		ReplicatorServiceImpl counting = new ReplicatorServiceImpl() {
			@Override
			public <T> Replicator<T> createReplicator(Replicable<T> replicable) {
				final Replicator<T> replicator = super.createReplicator(replicable);
				return new Replicator<T>() {
					@Override
					public void replicate(Action<T> action) throws ReplicationException {
						replicated.incrementAndGet();
						replicator.replicate(action);
					}

					@Override
					public int getMaximumSerialisedActionSize() {
						return replicator.getMaximumSerialisedActionSize();
					}
				};
			}
		};
		Activator activator = new Activator(new NodeServiceImpl(), new BTreeServiceImpl(), counting, new File(folder.newFolder(), "ids"));
		IdGenerator generator = activator.getIdGeneratorFactory().createIdGenerator("routes", IdGeneratorType.ORDERED);
		assertEquals(1, generator.nextId());
		generator.reset(10);
		assertEquals(10, generator.nextId());
		// create, allocate, reset, allocate
		assertEquals(4, replicated.get());
		activator.stop();
	}
}
