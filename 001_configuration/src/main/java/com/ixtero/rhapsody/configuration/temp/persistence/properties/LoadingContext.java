/*
 * Holds the repository and JavaScript compiler that loadConfiguration implementations need; the
 * folder set passes the same instance unchanged to every child, so one context serves a whole tree
 * load.
 */
package com.ixtero.rhapsody.configuration.temp.persistence.properties;

import com.ixtero.rhapsody.configuration.repository.Repository;
import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompiler;

public class LoadingContext
{
    private final Repository repository;
    private final JavaScriptCompiler javascriptCompiler;
    
    public LoadingContext(final Repository repository, final JavaScriptCompiler javascriptCompiler) {
        this.repository = repository;
        this.javascriptCompiler = javascriptCompiler;
    }
    
    public Repository getRepository() {
        return this.repository;
    }
    
    public JavaScriptCompiler getJavaScriptCompiler() {
        return this.javascriptCompiler;
    }
}
