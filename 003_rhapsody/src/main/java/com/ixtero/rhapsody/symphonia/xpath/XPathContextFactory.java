/*
 * Wraps a DOM document in a JXPath context so XPath queries can run over it. The class itself
 * cannot be instantiated.
 */
package com.ixtero.rhapsody.symphonia.xpath;

import org.apache.commons.jxpath.JXPathContext;
import org.w3c.dom.Document;

public final class XPathContextFactory {

	private XPathContextFactory() {

	}

	public static JXPathContext newContext(final Document document) {

		return JXPathContext.newContext(document);

	}

}
