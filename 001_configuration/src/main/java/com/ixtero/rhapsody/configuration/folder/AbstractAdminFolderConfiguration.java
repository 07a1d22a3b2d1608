/*
 * Tracks a folder's editable set of components against a baseline copy taken at construction or at
 * the last resetChanged, so callers can ask which components were added or removed since then. The
 * live set sits in a ConfigurableProperty whose change marker is cleared together with the
 * baseline, and subclasses do that when they save. Adds and removes go through edit() and are
 * skipped while RootManagedFolder.flag is set.
 */
package com.ixtero.rhapsody.configuration.folder;

import com.ixtero.rhapsody.configuration.ConfigurableProperty;
import com.ixtero.rhapsody.configuration.ManagedFolderComponent;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractAdminFolderConfiguration implements
		AdminFolderConfiguration {

	/**
	 * Baseline for the diffs returned by getAddedComponents and getRemovedComponents.
	 */
	private Set<ManagedFolderComponent> oldContents;
	private final ConfigurableProperty<Set<ManagedFolderComponent>> contents;

	public AbstractAdminFolderConfiguration(Set<ManagedFolderComponent> initialContents) {
		// A separate HashSet, so the baseline is not the same set object handed to the property.
		this.oldContents = new HashSet<ManagedFolderComponent>(initialContents);
		this.contents = new ConfigurableProperty<Set<ManagedFolderComponent>>(initialContents);
	}
	
	@Override
	public void addComponent(ManagedFolderComponent component) {
		boolean member = this.contents.getValue().contains(component);
		
		// Adding a component that is already a member never reaches edit().
		if (!RootManagedFolder.flag && !member)
			this.contents.edit().add(component);
	}

	@Override
	public void removeComponent(ManagedFolderComponent component) {
		boolean member = this.contents.getValue().contains(component);
		
		if (!RootManagedFolder.flag && member)
			this.contents.edit().remove(component);
	}
	
	@Override
	public Set<ManagedFolderComponent> getContents() {
		return new HashSet<ManagedFolderComponent>(this.contents.getValue());
	}
	
	@Override
	public Set<ManagedFolderComponent> getAddedComponents() {
		Set<ManagedFolderComponent> newMembers = new HashSet<ManagedFolderComponent>(this.contents.getValue());
		// E.g. baseline {A, B} and live {B, C} give {C}.
		newMembers.removeAll(this.oldContents);
		
		return newMembers;
	}

	@Override
	public Set<ManagedFolderComponent> getRemovedComponents() {
		Set<ManagedFolderComponent> removedMembers = new HashSet<ManagedFolderComponent>(this.oldContents);
		// With the same example, baseline {A, B} and live {B, C} give {A}.
		removedMembers.removeAll(this.contents.getValue());
		
		return removedMembers;
	}
	
	@Override
	public boolean isContentsChanged() {
		return this.contents.isChanged();
	}

	@Override
	public boolean isChanged() {
		return this.isContentsChanged();
	}

	/**
	 * Afterwards both diff sets are empty until the contents are edited again.
	 */
	protected void resetChanged() {
		this.contents.resetChanged();
		this.oldContents = new HashSet<ManagedFolderComponent>(this.contents.getValue());
	}

}
