package com.ixtero.rhapsody.engine;

import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.spi.BTreeServiceImpl;
import com.ixtero.rhapsody.idgenerator.IdGeneratorFactory;
import com.ixtero.rhapsody.idgenerator.spi.Activator;
import com.ixtero.rhapsody.initialisation.InitialisationService;
import com.ixtero.rhapsody.initialisation.spi.InitialisationServiceImpl;
import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompiler;
import com.ixtero.rhapsody.javascript.compiler.spi.JavaScriptCompilerImpl;
import com.ixtero.rhapsody.module.spi.ComponentTypeRegistryImpl;
import com.ixtero.rhapsody.node.NodeService;
import com.ixtero.rhapsody.node.spi.NodeServiceImpl;
import com.ixtero.rhapsody.notification.NotificationService;
import com.ixtero.rhapsody.notification.spi.NotificationServiceImpl;
import com.ixtero.rhapsody.persistentmap.PersistentMapService;
import com.ixtero.rhapsody.persistentmap.btree.BTreePersistentMapStore;
import com.ixtero.rhapsody.persistentmap.replicated.ReplicatedPersistentMapStore;
import com.ixtero.rhapsody.persistentmap.spi.PersistentMapServiceImpl;
import com.ixtero.rhapsody.replication.ReplicatorService;
import com.ixtero.rhapsody.replication.spi.ReplicatorServiceImpl;
import com.ixtero.rhapsody.security.internal.spi.EncryptorImpl;
import com.ixtero.rhapsody.taskscheduler.TaskSchedulerService;
import com.ixtero.rhapsody.taskscheduler.spi.TaskSchedulerServiceImpl;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The engine's start: creates the services over a data directory in dependency order, hands them to in-process
 * callers, and stops them again.
 */
public class Engine {

	private static final Logger LOG = Logger.getLogger(Engine.class);

	/** The start's own settings: system properties, with these defaults. */
	public static final int HTTP_PORT = Integer.getInteger("rhapsody.http.port", 8080);
	public static final int HTTPS_PORT = Integer.getInteger("rhapsody.https.port", 8443);

	private final NodeService nodeService;
	private final BTreeService btreeService;
	private final ReplicatorService replicatorService;
	private final Activator idGenerator;
	private final PersistentMapServiceImpl persistentMapService;
	private final InitialisationService initialisationService;
	private final ComponentTypeRegistryImpl componentTypeRegistry;
	private final NotificationService notificationService;
	private final JavaScriptCompiler javaScriptCompiler;
	private final TaskSchedulerService taskSchedulerService;

	public Engine(final File dataDirectory) throws Exception {

		dataDirectory.mkdirs();
		EncryptorImpl.useKeyFile(new File(dataDirectory, "security/passwords.key"));
		initialisationService = new InitialisationServiceImpl(dataDirectory, HTTP_PORT, HTTPS_PORT);
		nodeService = new NodeServiceImpl();
		btreeService = new BTreeServiceImpl();
		replicatorService = new ReplicatorServiceImpl();
		idGenerator = new Activator(nodeService, btreeService, replicatorService, new File(dataDirectory, "idgenerator/ids"));
		persistentMapService = new PersistentMapServiceImpl(new ReplicatedPersistentMapStore(
				new BTreePersistentMapStore(btreeService, new File(dataDirectory, "persistentmap/map")), replicatorService));
		componentTypeRegistry = new ComponentTypeRegistryImpl();
		notificationService = new NotificationServiceImpl();
		javaScriptCompiler = new JavaScriptCompilerImpl();
		taskSchedulerService = new TaskSchedulerServiceImpl();

	}

	public IdGeneratorFactory getIdGeneratorFactory() {

		return idGenerator.getIdGeneratorFactory();

	}

	public PersistentMapService getPersistentMapService() {

		return persistentMapService;

	}

	public InitialisationService getInitialisationService() {

		return initialisationService;

	}

	/** Modules register their component types here. */
	public ComponentTypeRegistryImpl getComponentTypeRegistry() {

		return componentTypeRegistry;

	}

	public NotificationService getNotificationService() {

		return notificationService;

	}

	public JavaScriptCompiler getJavaScriptCompiler() {

		return javaScriptCompiler;

	}

	public TaskSchedulerService getTaskSchedulerService() {

		return taskSchedulerService;

	}

	/** Stops the services and closes their stores. */
	public synchronized void stop() throws Exception {

		persistentMapService.close();
		idGenerator.stop();

	}

	public static void main(final String[] args) throws Exception {

		if (args.length != 1) {
			System.err.println("Usage: Engine <data directory>");
			System.exit(2);
		}
		final Engine engine = new Engine(new File(args[0]));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				engine.stop();
				LOG.info("Engine stopped");
			} catch (Exception e) {
				LOG.error("Engine did not stop cleanly", e);
			}
		}));
		LOG.info("Engine started on " + new File(args[0]).getAbsolutePath());
		Thread.currentThread().join();

	}

}
