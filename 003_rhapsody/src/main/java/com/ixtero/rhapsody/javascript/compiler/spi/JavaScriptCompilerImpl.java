/*
 * Compiles a source string into a Rhino Script inside a Context entered for the current thread. It
 * turns a RhinoException into JavaScriptCompilationException with the same message.
 */
package com.ixtero.rhapsody.javascript.compiler.spi;

import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompilationException;
import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompiler;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;

/**
 * Compiles JavaScript with Rhino, without running it.
 */
public class JavaScriptCompilerImpl implements JavaScriptCompiler {

	@Override
	public Script compileJavaScriptCode(final String sourceName, final String code) throws JavaScriptCompilationException {

		final Context context = Context.enter();
		try {
			// Error line numbers start at 1, and no security domain is passed.
			return context.compileString(code, sourceName, 1, null);
		} catch (RhinoException e) {
			throw new JavaScriptCompilationException(e.getMessage(), e);
		} finally {
			// Exited in finally so the thread's context is released on success and failure alike.
			Context.exit();
		}

	}

}
