package com.ixtero.rhapsody.javascript.compiler;

import org.mozilla.javascript.Script;

public interface JavaScriptCompiler {

	/** Compiles the code without running it. */
	Script compileJavaScriptCode(String sourceName, String code) throws JavaScriptCompilationException;

}
