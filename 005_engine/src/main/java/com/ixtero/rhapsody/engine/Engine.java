/*
 * Builds the services over one data directory in the order their dependencies need, and keeps them
 * for in-process callers. The encryptor's key file is loaded before anything else, and one node,
 * B-tree and replicator service each are made and shared by the stores that need them. A
 * configuration that fails to load is logged, and the start goes on. stop closes the message data
 * store, the persistent map store and the id generator. main starts an engine, registers stop as a
 * shutdown hook and then blocks.
 */
package com.ixtero.rhapsody.engine;

import com.ixtero.rhapsody.blobstore.BlobStoreService;
import com.ixtero.rhapsody.blobstore.spi.BlobStoreServiceImpl;
import com.ixtero.rhapsody.btree.BTreeService;
import com.ixtero.rhapsody.btree.spi.BTreeServiceImpl;
import com.ixtero.rhapsody.configuration.auxiliaryfiles.AuxiliaryFilesService;
import com.ixtero.rhapsody.configuration.auxiliaryfiles.spi.AuxiliaryFilesServiceImpl;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.repository.CustomLibraryLoaderImpl;
import com.ixtero.rhapsody.configuration.repository.SimpleRepository;
import com.ixtero.rhapsody.configuration.security.SecurityObjectsService;
import com.ixtero.rhapsody.configuration.security.spi.SecurityObjectsServiceImpl;
import com.ixtero.rhapsody.configuration.temp.persistence.spi.ConfigurationServiceImpl;
import com.ixtero.rhapsody.configuration.variables.VariablesService;
import com.ixtero.rhapsody.configuration.variables.spi.VariablesServiceImpl;
import com.ixtero.rhapsody.idgenerator.IdGeneratorFactory;
import com.ixtero.rhapsody.idgenerator.spi.Activator;
import com.ixtero.rhapsody.initialisation.InitialisationService;
import com.ixtero.rhapsody.initialisation.spi.InitialisationServiceImpl;
import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompiler;
import com.ixtero.rhapsody.javascript.compiler.spi.JavaScriptCompilerImpl;
import com.ixtero.rhapsody.module.spi.ComponentTypeRegistryImpl;
import com.ixtero.rhapsody.message.internal.MessageService;
import com.ixtero.rhapsody.message.internal.spi.MessageServiceImpl;
import com.ixtero.rhapsody.messagedata.blobstore.BlobMessageDataStore;
import com.ixtero.rhapsody.messagedata.replicated.ReplicatedMessageDataStore;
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
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

/**
 * The engine's start: creates the services over a data directory in dependency order, hands them to in-process
 * callers, and stops them again.
 */
public class Engine {

	private static final Logger LOG = Logger.getLogger(Engine.class);

	/** The start's own settings: system properties, with these defaults. */
	public static final int HTTP_PORT = Integer.getInteger("rhapsody.http.port", 8080);
	/**
	 * Integer.getInteger reads the system property and falls back to the default when the property
	 * is unset or not a number.
	 */
	public static final int HTTPS_PORT = Integer.getInteger("rhapsody.https.port", 8443);
	/**
	 * The layouts fix each file's record space: a meta file has 512 × 128 = 65,536 bytes and a
	 * body file 1024 × 256 = 262,144.
	 */
	private static final short META_STORE_RECORD_SIZE = 512;
	private static final int META_STORE_RECORDS_PER_FILE = 128;
	private static final short BODY_STORE_RECORD_SIZE = 1024;
	private static final int BODY_STORE_RECORDS_PER_FILE = 256;
	private static final boolean FORCE_STORES = true;

	private final NodeService nodeService;
	private final BTreeService btreeService;
	private final ReplicatorService replicatorService;
	/**
	 * Builds the id generator, hands out its factory and is stopped by stop.
	 */
	private final Activator idGenerator;
	private final PersistentMapServiceImpl persistentMapService;
	private final InitialisationService initialisationService;
	private final ComponentTypeRegistryImpl componentTypeRegistry;
	private final NotificationService notificationService;
	private final JavaScriptCompiler javaScriptCompiler;
	private final TaskSchedulerService taskSchedulerService;
	private final BlobStoreService blobStoreService;
	private final BlobMessageDataStore blobMessageDataStore;
	private final ReplicatedMessageDataStore messageDataStore;
	private final MessageServiceImpl messageService;
	private final CustomLibraryLoaderImpl customLibraryLoader;
	private final ConfigurationServiceImpl configurationService;
	private final VariablesServiceImpl variablesService;
	private final SecurityObjectsServiceImpl securityObjectsService;
	private final AuxiliaryFilesServiceImpl auxiliaryFilesService;

	public Engine(final File dataDirectory) throws Exception {

		dataDirectory.mkdirs();
		// Must come first. Otherwise getInstance would make an instance whose key lasts only for
		// the process. Reading the same file on every start lets values encrypted before a restart
		// be decrypted.
		EncryptorImpl.useKeyFile(new File(dataDirectory, "security/passwords.key"));
		// Made before the library loader, the repository and the auxiliary files service, because
		// all three take it.
		initialisationService = new InitialisationServiceImpl(dataDirectory, HTTP_PORT, HTTPS_PORT);
		nodeService = new NodeServiceImpl();
		btreeService = new BTreeServiceImpl();
		replicatorService = new ReplicatorServiceImpl();
		// The id generator shares the node, B-tree and replicator services and keeps its ids under
		// idgenerator/ids.
		idGenerator = new Activator(nodeService, btreeService, replicatorService, new File(dataDirectory, "idgenerator/ids"));
		// The B-tree store on disk is wrapped by the replicated store, so each communication
		// point's map goes through both.
		persistentMapService = new PersistentMapServiceImpl(new ReplicatedPersistentMapStore(
				new BTreePersistentMapStore(btreeService, new File(dataDirectory, "persistentmap/map")), replicatorService));
		componentTypeRegistry = new ComponentTypeRegistryImpl();
		notificationService = new NotificationServiceImpl();
		javaScriptCompiler = new JavaScriptCompilerImpl();
		taskSchedulerService = new TaskSchedulerServiceImpl();
		blobStoreService = new BlobStoreServiceImpl();
		final File messageData = new File(dataDirectory, "messagedata");
		// Body data and meta data get separate blob store directories with their own record
		// layouts. The tracker directory records which body files the meta files use.
		blobMessageDataStore = new BlobMessageDataStore(blobStoreService, btreeService, nodeService.getLocalNode().getId(),
				new BlobMessageDataStore.Configuration() {
					public File getTrackerDirectory() { return new File(messageData, "tracker"); }
					public File getBodyStoreDirectory() { return new File(messageData, "body"); }
					public short getBodyStoreRecordSize() { return BODY_STORE_RECORD_SIZE; }
					public int getBodyStoreRecordsPerFile() { return BODY_STORE_RECORDS_PER_FILE; }
					public File getMetaStoreDirectory() { return new File(messageData, "meta"); }
					public short getMetaStoreRecordSize() { return META_STORE_RECORD_SIZE; }
					public int getMetaStoreRecordsPerFile() { return META_STORE_RECORDS_PER_FILE; }
					public boolean forceStores() { return FORCE_STORES; }
				});
		// The replicated store wraps the blob store and keeps its body and meta indexes beside it
		// under messagedata.
		messageDataStore = new ReplicatedMessageDataStore(nodeService, replicatorService, btreeService, blobMessageDataStore,
				new File(messageData, "bodyindex"), new File(messageData, "metaindex"));
		// The message service gets both the replicated store and the blob store under it.
		messageService = new MessageServiceImpl(messageDataStore, blobMessageDataStore);
		customLibraryLoader = new CustomLibraryLoaderImpl(initialisationService, Engine.class.getClassLoader());
		// One record factory and one document builder factory are shared by the repository and the
		// configuration service.
		final ChangeRecordFactory recordFactory = new ChangeRecordFactory();
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// The workspace key is made or read before the configuration service is built. The same
		// type registry, JavaScript compiler and replicator as elsewhere are passed in.
		configurationService = new ConfigurationServiceImpl(new File(dataDirectory, "workspace"),
				new SimpleRepository(initialisationService, notificationService, recordFactory, documentBuilderFactory, customLibraryLoader),
				recordFactory, workspaceKey(new File(dataDirectory, "security/workspace.key")), componentTypeRegistry,
				documentBuilderFactory, customLibraryLoader, javaScriptCompiler, replicatorService);
		try {
			// AssertionError is caught as well, so a load that fails either way does not stop the
			// start. The services below still get the configuration service.
			configurationService.load();
		} catch (Exception | AssertionError e) {
			LOG.error("The configuration did not load; the engine goes on with the repository it has", e);
		}
		// Each anonymous subclass runs its setter in an instance initialiser, so the service is
		// wired before the field holds it.
		variablesService = new VariablesServiceImpl() {
			{
				setConfigurationService(configurationService);
			}
		};
		securityObjectsService = new SecurityObjectsServiceImpl() {
			{
				setConfigurationService(configurationService);
			}
		};
		// Needs the initialisation service as well as the configuration service.
		auxiliaryFilesService = new AuxiliaryFilesServiceImpl() {
			{
				setInitialisationService(initialisationService);
				setConfigurationService(configurationService);
			}
		};

	}

	/**
	 * Asks the activator on each call rather than keeping the factory in a field.
	 */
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

	public MessageService getMessageService() {

		return messageService;

	}

	public ConfigurationServiceImpl getConfigurationService() {

		return configurationService;

	}

	public CustomLibraryLoaderImpl getCustomLibraryLoader() {

		return customLibraryLoader;

	}

	public VariablesService getVariablesService() {

		return variablesService;

	}

	public SecurityObjectsService getSecurityObjectsService() {

		return securityObjectsService;

	}

	public AuxiliaryFilesService getAuxiliaryFilesService() {

		return auxiliaryFilesService;

	}

	/** The private key that signs the workspace: made once, then read from the file. */
	private static PrivateKey workspaceKey(final File keyFile) throws Exception {

		// Only when the file is missing, a 2048-bit RSA pair is made and just its private half is
		// written, in the PKCS#8 form that getEncoded gives for RSA private keys.
		if (!keyFile.exists()) {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			// The parent directory comes first, because Files.write does not create it.
			keyFile.getParentFile().mkdirs();
			Files.write(keyFile.toPath(), generator.generateKeyPair().getPrivate().getEncoded());
		}
		// Both paths end by reading the file, so a key just written is read back the same way as
		// an existing one.
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));

	}

	/** Stops the services and closes their stores. */
	public synchronized void stop() throws Exception {

		// Synchronized, so a second call waits for the first. The message data store closes first,
		// then the map store, then the id generator.
		messageDataStore.close();
		persistentMapService.close();
		idGenerator.stop();

	}

	public static void main(final String[] args) throws Exception {

		// Exactly one argument, the data directory, is accepted. Anything else prints the usage
		// and exits with status 2.
		if (args.length != 1) {
			System.err.println("Usage: Engine <data directory>");
			System.exit(2);
		}
		final Engine engine = new Engine(new File(args[0]));
		// The hook runs stop when the JVM shuts down, as on an interrupt or System.exit, and logs
		// a failure instead of throwing it.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				engine.stop();
				LOG.info("Engine stopped");
			} catch (Exception e) {
				LOG.error("Engine did not stop cleanly", e);
			}
		}));
		LOG.info("Engine started on " + new File(args[0]).getAbsolutePath());
		// A thread joining itself never returns, so main blocks until the JVM shuts down and the
		// hook runs.
		Thread.currentThread().join();

	}

}
