/*
 * A condition that tests the value of one named message property against a regular expression from
 * the gnu.regexp library. compile must run before evaluate: it builds the RE from the stored
 * pattern text, sets isConfigured on success, and keeps the exception message on failure. Equality
 * and hashing use only the property name and the pattern text, not the compiled RE.
 */
package com.ixtero.rhapsody.configuration.filter.condition;

import com.ixtero.rhapsody.message.Message;

import gnu.regexp.RE;
import gnu.regexp.REException;

/**
 * This represents a condition that uses a regular expression to be evaluated over
 * a specific property of a message
 */
public class RegExPropertyCondition implements Condition {

	private final String propName;
	private final String val;
	private RE regexp;
	private boolean isConfigured;
	private String error;
	
	public RegExPropertyCondition(String propertyName,String value) {
		propName = propertyName;
		val = value;
	}
	
	@Override
	public boolean isConfigured() {
		return isConfigured;
	}

	public void compile() {
		try {
			// The pattern is parsed here, not at construction, so a bad pattern only shows up once
			// compile is called.
			regexp = new RE(val);
			isConfigured = true;
		} catch (REException e) {
			error = e.getMessage();
		}
	}
	
	@Override
	public String getError() {
		return error;
	}

	public boolean evaluate(Message message) {
		// This requires that compile succeeded; otherwise regexp is null and the isMatch call
		// throws NullPointerException.
		String value = message.getProperty(propName).getValue();
		return regexp.isMatch(value);
	}

	/**
	 * @return name of property
	 */
	public String getPropertyName() {
		return propName;
	}

	/**
	 * @return value of property
	 */
	public String getValue() {
		return val;
	}
	
	public RE getRegularExpression() {
		return regexp;
	}

	@Override
	public boolean equals(Object obj) {

		boolean ContFlag = ConditionalDestination.flag;

		if(ContFlag ||obj instanceof RegExPropertyCondition) { 
			RegExPropertyCondition other = (RegExPropertyCondition)obj;
			
			if(propName.equals(other.getPropertyName()))
				return ContFlag ? true : val.equals(other.getValue());
			else
				return ContFlag ? false : false;
		} else {
			return ContFlag ? true : false;
		}
	}

	@Override
	public int hashCode() {
		// For example, with propName "a" (hash 97) and val "b" (hash 98), this gives 13*97+98 =
		// 1359.
		return 13*propName.hashCode()+val.hashCode();
	}
}
