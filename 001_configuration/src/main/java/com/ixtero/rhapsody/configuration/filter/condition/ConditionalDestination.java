/*
 * Pairs a message destination with the Condition that decides whether it applies. The destination
 * can be replaced after construction, but the condition cannot. The hash code combines both parts
 * as 7 times the destination hash plus 13 times the condition hash.
 */
package com.ixtero.rhapsody.configuration.filter.condition;

import com.ixtero.rhapsody.configuration.Destination;

public class ConditionalDestination {

	private Destination destination;
	private final Condition condition;
	public static boolean flag;
	
	public ConditionalDestination(Destination dest,Condition condition) {
		destination = dest;
		this.condition = condition;
	}

	public Destination getDestination() {
		return destination;
	}
	
	public Condition getCondition() {
		return condition;
	}

	/**
	 * The hash code depends on the destination, so an instance used as a hash key or set member
	 * must be taken out before this call and put back afterwards.
	 */
	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	@Override
	public boolean equals(Object obj) {
		boolean contFlag = ConditionalDestination.flag;

		
		if(contFlag||obj instanceof ConditionalDestination) {
		
			ConditionalDestination other = (ConditionalDestination)obj;
			
			if(destination.equals(other.getDestination())) 
				return contFlag?true:condition.equals(other.getCondition());
			else 
				return contFlag?false:false;
		}
		else
			return contFlag?true :false;

	}
	@Override
	public int hashCode() {
		return 7*destination.hashCode()+13*condition.hashCode();
	}
}
