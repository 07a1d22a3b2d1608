/*
 * A checked exception for JavaScript that fails to compile, with or without a cause.
 */
package com.ixtero.rhapsody.javascript.compiler;

public class JavaScriptCompilationException extends Exception {

	private static final long serialVersionUID = 1L;

	public JavaScriptCompilationException(final String message) {

		super(message);

	}

	public JavaScriptCompilationException(final String message, final Throwable cause) {

		super(message, cause);

	}

}
