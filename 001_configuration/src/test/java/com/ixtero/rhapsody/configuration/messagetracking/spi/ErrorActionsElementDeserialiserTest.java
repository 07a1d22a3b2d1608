/*
 * Feeds a small ErrorActions document through the deserialiser into a fresh scheme, then checks
 * that each action lands under the scheme's matching error type. One destination is given as a
 * GUID and is resolved through the id converter. The other is a plain number that comes back as
 * that id. An error type left out of the document keeps its default no-operation action.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import static org.junit.Assert.assertEquals;

import com.ixtero.rhapsody.configuration.messagetracking.ActionType;
import com.ixtero.rhapsody.configuration.messagetracking.ErrorAction;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.symphonia.xpath.XPathContextFactory;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The error actions of a scheme document (the part of a scheme's XML round trip that its
 * hidden attribute names leave working) go into the scheme by their error names.
 */
public class ErrorActionsElementDeserialiserTest
{
	/**
	 * Mapped to id 17 in the converter, so the late response action should report destination id
	 * 17.
	 */
	private static final String GUID = "0a1b2c3d-0000-0000-0000-0000000000ff";

	@Test
	public void errorActionsGoToTheirErrorTypesWithTheirDestinations() throws Exception
	{
		// The XML error names differ from the enum names: LateResponse becomes LATE_RESPONSE and
		// UnrecognizedOriginal becomes UNRECOGNIZED_MESSAGE.
		String xml = "<ErrorActions>"
			+ "<ErrorAction error=\"LateResponse\" action=\"REROUTE_TO_COMM_POINT\" destination=\"" + GUID + "\"/>"
			+ "<ErrorAction error=\"UnrecognizedOriginal\" action=\"REROUTE_TO_COMM_POINT\" destination=\"12\"/>"
			+ "</ErrorActions>";
		Document document = new SchemeConfigurationDOM().buildDocument(new InputSource(new StringReader(xml)));
		IdConverter idConverter = new IdConverter(null);
		idConverter.mapGuidToId(GUID, 17);
		BaseSchemeConfiguration scheme = new BaseSchemeConfiguration(1, null, "scheme");

		// The XPath context is built over the parsed document, and the path /ErrorActions selects
		// the element whose children are read.
		new ErrorActionsElementDeserialiser(XPathContextFactory.newContext(document), scheme, idConverter).deserializeElement("/ErrorActions");

		assertEquals(new ErrorAction(idConverter, ErrorAction.ErrorType.LATE_RESPONSE, ActionType.REROUTE_TO_COMM_POINT, GUID), scheme.getLateResponseAction());
		// The GUID destination goes through the mapping added above, giving 17.
		assertEquals(17, scheme.getLateResponseAction().getDestinationId());
		assertEquals(ErrorAction.ErrorType.UNRECOGNIZED_MESSAGE, scheme.getUnrecognizedMessageAction().getErrorType());
		// A numeric destination needs no mapping: "12" comes back as id 12.
		assertEquals(12, scheme.getUnrecognizedMessageAction().getDestinationId());
		// DuplicateResponse is absent from the input, so the scheme keeps a NO_OPERATION action
		// for it.
		assertEquals(new ErrorAction(ErrorAction.ErrorType.DUPLICATE_RESPONSE, ActionType.NO_OPERATION), scheme.getDuplicateResponseAction());
	}
}
