/*
 * Checks that renaming a file in a changeable copy of a loaded resource set, with no edit, gives
 * changes that move the file and keep its bytes. The changes are computed against the original
 * set, and each one is applied at its path under the folder's root. The asserts look inside
 * directory 5, so the change paths must place the file there.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecord;
import com.ixtero.rhapsody.configuration.persistence.change.ChangeRecordFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChangeableResourceSetTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRenamedUneditedFileKeepsItsContent() throws Exception {
        final File directory = folder.newFolder("5");
        Files.write(new File(directory, "a.txt").toPath(), "hello".getBytes());
        // Set id 5 matches the directory name the change paths are resolved under.
        final FileResourceSet original = new FileResourceSet(5, directory);
        // Loaded so the set knows a.txt and its content before the changeable copy is made.
        original.load();
        final ChangeableResourceSet changeable = new ChangeableResourceSet(original, new ChangeRecordFactory());

        // Only a rename: the content is never written through the changeable set.
        changeable.renameFile("a.txt", "b.txt");
        // calculateChanges compares the changed set with the original to decide which records to
        // produce.
        for (final ChangeRecord change : changeable.calculateChanges(original)) {
            change.apply(new File(folder.getRoot(), change.getPath()));
        }

        assertFalse(new File(directory, "a.txt").exists());
        assertEquals("hello", new String(Files.readAllBytes(new File(directory, "b.txt").toPath())));
    }
}
