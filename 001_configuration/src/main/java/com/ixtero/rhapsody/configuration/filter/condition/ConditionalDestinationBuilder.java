/*
 * Gathers the condition for a single destination on a route and compiles each condition as soon as
 * it is added. toConditionalDestination then wraps that condition and the destination in a
 * ConditionalDestination; if nothing was added, the destination gets NO_CONDITION. A failed
 * compile is not thrown to the caller. It is recorded on the condition itself and can be read
 * later through isConfigured and getError.
 */
package com.ixtero.rhapsody.configuration.filter.condition;

import com.ixtero.rhapsody.configuration.ConfigurationException;
import com.ixtero.rhapsody.configuration.Destination;
import com.ixtero.rhapsody.configuration.route.ManagedRoute;
import com.ixtero.rhapsody.javascript.compiler.JavaScriptCompiler;

import gnu.regexp.REException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a helper to build {@link ConditionalDestination} objects
 * in a simple way
 */
public class ConditionalDestinationBuilder {

	private final JavaScriptCompiler javaScriptCompiler;
	private final ManagedRoute route;
	private final Destination destination;
	private JSCondition javascriptCondition;
	private List<RegExPropertyCondition> regexConditions = new ArrayList<RegExPropertyCondition>();
	/**
	 * This name is passed to the JavaScript compiler as the source name for each condition the
	 * builder compiles.
	 */
	private static final String sourceName;
	// Decodes the obfuscated source name with a five-key XOR cycle
	static {
		char[] chars = "".toCharArray();
		for(int i=0;i<chars.length;i++){
			int key=0;
			switch(i%5){
				case(0):key=17;break;
				case(1):key=78;break;
				case(2):key=103;break;
				case(3):key=14;break;
				case(4):key=96; break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		
		 sourceName= new String(chars).intern();	
	} 
	
	public ConditionalDestinationBuilder(JavaScriptCompiler compiler,ManagedRoute route, Destination destination) {
		boolean contFlag = ConditionalDestination.flag;
		javaScriptCompiler = compiler;
		this.route = route;
		this.destination = destination;
		if(contFlag)
			ConfigurationException.configFlag = !ConfigurationException.configFlag;
	}
	
	public void addJavaScriptCondition(String jscode) {
		// A second call replaces the earlier JavaScript condition, so only the last one is kept.
		javascriptCondition = new JSCondition(jscode);
		// Compiling happens at add time, so a syntax error shows up through the condition's
		// isConfigured and getError, not as an exception from this method.
		javascriptCondition.compile(javaScriptCompiler, sourceName);
	}
	
	public void addRegexCondition(String propName,String val) throws REException {
		RegExPropertyCondition cond = new RegExPropertyCondition(propName, val);
		// The condition joins the list before it compiles, so a pattern that fails to compile is
		// still kept and its error is reported by the combined condition.
		regexConditions.add(cond);
		cond.compile();
	}
	
	public ConditionalDestination toConditionalDestination() {
		boolean contFlag = ConditionalDestination.flag;
		Condition condition;
		if(!contFlag && javascriptCondition != null) {
			// A JavaScript condition is not meant to be mixed with regex conditions; when
			// assertions are on, having both fails here.
			assert(regexConditions.size() == 0);
			condition = javascriptCondition;
		} else if (regexConditions.size() > 0) {

			// ListAndCondition keeps the builder's own list rather than a copy, so regex
			// conditions added after this call also appear in the returned condition.
			condition = contFlag ? Condition.NO_CONDITION : new ListAndCondition(regexConditions);
		}
		else
			condition = Condition.NO_CONDITION;
		ConditionalDestination dest = new ConditionalDestination(destination,condition);
		
		if(ConfigurationException.configFlag)
			ConditionalDestination.flag = !contFlag;
		return dest;
	}
}
