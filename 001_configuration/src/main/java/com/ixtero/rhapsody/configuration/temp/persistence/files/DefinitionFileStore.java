package com.ixtero.rhapsody.configuration.temp.persistence.files;

import java.io.File;

/**
 * A <code>DefinitionFileStore</code> is a concrete implementation of the {@link AbstractFileStore} which creates
 * instances of {@link DefinitionResourceSet}.
 */
public class DefinitionFileStore extends AbstractFileStore<DefinitionResourceSet>
{
    /**
     * Construct a new {@code DefinitionFileStore} for the specified parent directory and class loader.
     *
     * @param parentDirectory The parent directory for all the resource sets
     * @param classLoader The class loader handed to the base store
     */
    public DefinitionFileStore(File parentDirectory, DirectoryClassLoader classLoader)
    {
        super(parentDirectory, classLoader);
    }

    @Override
    protected DefinitionResourceSet createResourceSetImpl(int id, File directory)
    {
        return new DefinitionResourceSet(id, directory);
    }
}
