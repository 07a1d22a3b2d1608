/*
 * Checks that loading the message tracking scheme store fails with a ConfigurationException when a
 * file in its directory is not a readable scheme. A repository over an empty data folder supplies
 * the id converter and the loading context. The store directory holds one file named 7 with plain
 * text, which the load must report rather than leave out.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.spi;

import static org.junit.Assert.fail;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;
import com.ixtero.rhapsody.configuration.repository.SimpleRepository;
import com.ixtero.rhapsody.configuration.temp.persistence.properties.LoadingContext;
import com.ixtero.rhapsody.initialisation.spi.InitialisationServiceImpl;
import com.ixtero.rhapsody.notification.spi.NotificationServiceImpl;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageTrackingSchemeStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aSchemeFileThatCannotBeReadFailsTheLoad() throws Exception {
        final SimpleRepository repository = new SimpleRepository(new InitialisationServiceImpl(folder.newFolder(), 0, 0),
                new NotificationServiceImpl(), new ChangeRecordFactory(), DocumentBuilderFactory.newInstance(), null);
        final MessageTrackingSchemeStore store = new MessageTrackingSchemeStore(folder.newFolder(), new ChangeRecordFactory(),
                repository, repository.getIdConverter(), DocumentBuilderFactory.newInstance());
        // The store's directory may not exist yet, so it is created before the file is written
        // into it.
        store.getDirectory().mkdirs();
        // Plain text where the store expects scheme content.
        Files.write(new File(store.getDirectory(), "7").toPath(), "not a scheme".getBytes("UTF-8"));
        try {
            store.loadInto(new LoadingContext(repository, null));
            fail("a scheme file that cannot be read must fail the load, not be left out");
        } catch (ConfigurationException e) {
            // expected
        }
    }
}
