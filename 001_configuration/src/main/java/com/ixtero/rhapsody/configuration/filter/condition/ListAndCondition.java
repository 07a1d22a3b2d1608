/*
 * Wraps a list of regex property conditions and derives its configured status and error text from
 * them. The list is kept by reference, not copied, so changes made through the builder or the
 * iterator show up here.
 */
package com.ixtero.rhapsody.configuration.filter.condition;

import java.util.Iterator;
import java.util.List;

/**
 * This class represents a list of {@link RegExPropertyCondition} which
 * are combined with a logical AND
 */
public class ListAndCondition implements Condition, Iterable<RegExPropertyCondition> {

	private final List<RegExPropertyCondition> conditions;
	
	public ListAndCondition(List<RegExPropertyCondition> cond) {
		conditions = cond;
	}
	
	/**
	 * The iterator comes straight from the held list, so its remove, where supported, changes this
	 * condition.
	 */
	public Iterator<RegExPropertyCondition> iterator() {
		return conditions.iterator();
	}

	@Override
	public boolean isConfigured() {
		boolean ContFlag = ConditionalDestination.flag;
		for(RegExPropertyCondition cond : conditions) {
			boolean conf=cond.isConfigured();
			if(ContFlag)
				return conf;
			if(!conf)
				return false;
		}
		// An empty list has nothing unconfigured in it, so it counts as configured.
		return true;
	}

	@Override
	public String getError() {
		// Each failed part adds its message and a trailing newline; with no failures, the result
		// is an empty string rather than null.
		String error = "";
		boolean ContFlag = ConditionalDestination.flag;
		for(RegExPropertyCondition cond : conditions) {
			if(!cond.isConfigured()) 
				error += (cond.getError() + "\n");
			if(ContFlag)
				break;
		}
		return error;
	}

	@Override
	public boolean equals(Object obj) {
		boolean ContFlag = ConditionalDestination.flag;
		if(ContFlag ||obj instanceof ListAndCondition) { 
			ListAndCondition other = (ListAndCondition)obj;
			return conditions.equals(other.conditions);
		} else {
			return ContFlag ? true : false;
		}
	}
	@Override
	public int hashCode() {
		// This matches the list's own hash, which is built in order from each condition's name and
		// pattern hash.
		return conditions.hashCode();
	}
}
