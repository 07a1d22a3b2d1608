/*
 * Holds one definition's fixed id, name and version, plus its file names and admin properties,
 * which update replaces. The main file is resolved through the store using the id and
 * definitionFilename. Three flags track unsaved state: an object is new until commit, update marks
 * it updated until the next commit, and delete marks it deleted for good, because commit never
 * clears that flag. Getters return read-only views, and getReference builds a name reference that
 * compares without case.
 */
package com.ixtero.rhapsody.configuration.definition;

import com.ixtero.rhapsody.configuration.temp.persistence.files.ChangeableFileStore;
import com.ixtero.rhapsody.security.SecurityException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A definition whose files are kept in the definition file store, under the resource set of its id.
 */
public class DefinitionFileImpl implements DefinitionFile
{
	private final ChangeableFileStore store;
	private final int id;
	private final String name;
	private final int version;
	private String definitionFilename;
	private Set<String> secondaryFilenames;
	private Map<String, Object> adminProperties;
	private boolean isNew = true;
	private boolean updated;
	private boolean deleted;

	public DefinitionFileImpl(ChangeableFileStore store, int id, String name, int version, String definitionFilename,
			Collection<String> secondaryFilenames, Map<String, Object> adminProperties)
			throws FileNotFoundException, SecurityException
	{
		this.store = store;
		this.id = id;
		this.name = name;
		this.version = version;
		setFiles(definitionFilename, secondaryFilenames, adminProperties);
	}

	private void setFiles(String definitionFilename, Collection<String> secondaryFilenames, Map<String, Object> adminProperties)
	{
		this.definitionFilename = definitionFilename;
		// The caller's collection is copied, so later changes to it do not leak in. The set also
		// keeps first-seen order and drops repeats, for example [a.xml, b.xml, a.xml] becomes
		// [a.xml, b.xml]. A null collection throws NullPointerException.
		this.secondaryFilenames = new LinkedHashSet<String>(secondaryFilenames);
		this.adminProperties = new HashMap<String, Object>(adminProperties);
	}

	@Override
	public String getDefinitionName()
	{
		return name;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public Map<String, Object> getAdminProperties()
	{
		// This view wraps the current map. A view taken before update keeps showing the old
		// properties, because update replaces the field with a new map instead of changing it.
		return Collections.unmodifiableMap(adminProperties);
	}

	@Override
	public void update(String definitionFilename, Collection<String> secondaryFilenames, Map<String, Object> adminProperties)
			throws FileNotFoundException, SecurityException
	{
		setFiles(definitionFilename, secondaryFilenames, adminProperties);
		updated = true;
	}

	@Override
	public File getDefinitionFile() throws FileNotFoundException
	{
		try
		{
			return store.getFile(id, definitionFilename);
		}
		catch (SecurityException e)
		{
			// Callers only have to handle FileNotFoundException, while initCause keeps the
			// SecurityException reachable through getCause.
			FileNotFoundException notFound = new FileNotFoundException(e.getMessage());
			notFound.initCause(e);
			throw notFound;
		}
	}

	@Override
	public Set<String> getSecondaryFilenames()
	{
		return Collections.unmodifiableSet(secondaryFilenames);
	}

	@Override
	public DefinitionReference getReference(String definitionFilename)
	{
		// Built from the argument, not from this definition's own name or filename.
		return new Reference(definitionFilename);
	}

	@Override
	public String getDefinitionFilename()
	{
		return definitionFilename;
	}

	@Override
	public boolean isNew()
	{
		return isNew;
	}

	@Override
	public boolean isDeleted()
	{
		return deleted;
	}

	@Override
	public boolean isUpdated()
	{
		return updated;
	}

	@Override
	public void commit()
	{
		isNew = false;
		updated = false;
	}

	@Override
	public void delete()
	{
		deleted = true;
	}

	/**
	 * A reference to a definition by the name it was looked up with; names compare without case,
	 * as the repository keys them.
	 */
	private static final class Reference implements DefinitionReference
	{
		private final String definitionName;

		Reference(String definitionName)
		{
			this.definitionName = definitionName;
		}

		@Override
		public String getDefinitionName()
		{
			return definitionName;
		}

		@Override
		public boolean equals(Object object)
		{
			return object instanceof Reference
					&& definitionName.equalsIgnoreCase(((Reference) object).definitionName);
		}

		@Override
		public int hashCode()
		{
			// Lowercasing before hashing makes names that equals treats as equal hash alike, for
			// example "ADT" and "adt".
			return definitionName.toLowerCase().hashCode();
		}
	}
}
