/*
 * A condition made from a JavaScript source string; its configured state comes from a compile
 * attempt. Until compile runs, it reports not configured and a null error. The hash code is the
 * hash of the code string.
 */
package com.ixtero.rhapsody.configuration.filter.condition;

import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompilationException;
import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompiler;

/**
 * This class represents a Condition given as JavaScript code
 */
public class JSCondition implements Condition {

	private final String jscode;
	private boolean isConfigured;
	private String errorMessage;
	
	public JSCondition(String jscode) {
		this.jscode = jscode;
	}
	
	public void compile(JavaScriptCompiler compiler,String sourceName) {
		try {
			compiler.compileJavaScriptCode(sourceName,jscode);
			// This line runs only when compilation succeeds, so a failed compile leaves the flag
			// false.
			isConfigured = true;
		} catch (JavaScriptCompilationException e) {
			// Only JavaScriptCompilationException is caught and its message kept; any other
			// exception from the compiler goes on to the caller.
			errorMessage = e.getMessage();
		}
	}

	@Override
	public boolean isConfigured() {
		return isConfigured;
	}

	@Override
	public String getError() {
		return errorMessage;
	}
	
	public String getCode() {
		return jscode;
	}

	@Override
	public boolean equals(Object obj) {
		boolean ContFlag = ConditionalDestination.flag;
		if(ContFlag || obj instanceof JSCondition) { 
			JSCondition other = (JSCondition)obj;
			return jscode.equals(other.getCode());
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return jscode.hashCode();
	}
}
