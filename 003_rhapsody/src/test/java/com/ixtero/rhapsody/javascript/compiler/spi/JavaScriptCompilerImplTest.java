package com.ixtero.rhapsody.javascript.compiler.spi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompilationException;

import org.junit.Test;

public class JavaScriptCompilerImplTest {

	@Test
	public void compilesValidCodeAndReportsASyntaxError() throws Exception {

		final JavaScriptCompilerImpl compiler = new JavaScriptCompilerImpl();
		assertNotNull(compiler.compileJavaScriptCode("good", "var a = 1; a == 1;"));
		try {
			compiler.compileJavaScriptCode("bad", "var a = ;");
			fail("syntax error not reported");
		} catch (JavaScriptCompilationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("syntax error"));
		}

	}

}
