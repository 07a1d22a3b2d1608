package com.ixtero.rhapsody.configuration.filter.condition;

/**
 * This interface defines a condition to be used
 * with filters in Rhapsody
 */
public interface Condition {

	public static final Condition NO_CONDITION = new Condition() {
		@Override
		public boolean isConfigured() {
			return true;
		}

		@Override
		public String getError() {
			return null;
		}
	};
	
	public boolean isConfigured();
	public String getError();
}
