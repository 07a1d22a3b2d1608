/*
 * Takes one component file through add, edit and delete change records made by the factory and
 * applied under a temporary folder. The add creates 3/17/17.meta together with its missing parent
 * directories, and the edit rewrites it. An edit with identical bytes is refused when the record
 * is created. A delete of the route path 3 removes that whole directory tree and leaves the folder
 * above it.
 */
package com.ixtero.rhapsody.configuration.persistence.change;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChangeRecordTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addEditAndDeleteChangeTheStoreAndAnUnchangedFileGivesNoEdit() throws Exception {
        final ChangeRecordFactory factory = new ChangeRecordFactory();
        // The route directory 3 does not exist yet; the add record must create it along with 17
        // below it.
        final File route = new File(folder.getRoot(), "3");
        final File file = new File(route, "17/17.meta");

        // The record's path is relative to the store root, while apply receives the absolute file
        // to write.
        factory.createAddRecord(ChangedObjectType.COMPONENT, 17, "3/17/17.meta", "a".getBytes()).apply(file);
        assertArrayEquals("a".getBytes(), Files.readAllBytes(file.toPath()));

        factory.createEditRecord(ChangedObjectType.COMPONENT, 17, "3/17/17.meta", file, "b".getBytes()).apply(file);
        assertArrayEquals("b".getBytes(), Files.readAllBytes(file.toPath()));

        try {
            // The edit compares against the current file, which already holds b, so creating the
            // record itself throws.
            factory.createEditRecord(ChangedObjectType.COMPONENT, 17, "3/17/17.meta", file, "b".getBytes());
            fail("an edit that changes nothing must not give a record");
        } catch (final NoEditMadeException expected) {
            // the file already holds those bytes
        }

        // Applied to the route directory, the delete removes it with everything under it.
        factory.createDeleteRecord(ChangedObjectType.COMPONENT, 3, "3").apply(route);
        assertFalse(route.exists());
        assertTrue(folder.getRoot().exists());
    }
}
