/*
 * Reads and writes message tracking scheme configurations as XML. Writing builds a fresh DOM from
 * the injected DocumentBuilderFactory, lets SchemesElementSerialiser or SchemeElementSerialiser
 * fill the root element, and prints that element indented through XMLSerializer. Reading parses
 * the stream with a SchemeConfigurationDOM helper, wraps the document in a JXPath context, and
 * hands it, together with the definition provider and id converter, to SchemesElementDeserialiser
 * or SchemeElementDeserialiser. The helper is created on the first read and kept in an instance
 * field for every later read. Parser, factory and I/O failures are wrapped in
 * SchemeSerializationException, with messages taken from the static string table.
 */
package com.ixtero.rhapsody.configuration.messagetracking.spi;

import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfiguration;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeConfigurationSerializer;
import com.ixtero.rhapsody.configuration.messagetracking.SchemeSerializationException;
import com.ixtero.rhapsody.configuration.repository.DefinitionProvider;
import com.ixtero.rhapsody.configuration.temp.persistence.IdConverter;
import com.ixtero.rhapsody.symphonia.xpath.XPathContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLSchemeConfigurationSerializer implements SchemeConfigurationSerializer {

    /** Logger for this class. */
    private static final Logger LOG;

    private static final String[] strings;
    static {
        // Index 0 is the message for every write failure, 2 for parse failures and 3 for read I/O
        // failures; 4 and 5 surround the URL in the debug log; 6 is the resource name; 7 and 1 are
        // the start paths for reading all schemes or one scheme.
        final String[] decodedStrings = new String[8];
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
        decodedStrings[2] = decode("");
        decodedStrings[3] = decode("");
        decodedStrings[4] = decode("");
        decodedStrings[5] = decode("");
        decodedStrings[6] = decode("");
        decodedStrings[7] = decode("");

        strings = decodedStrings;

        // The logger is created in the same static block, after the string table.
        LOG = Logger.getLogger(XMLSchemeConfigurationSerializer.class.getName());
    }

    /**
     * Decodes a string stored XOR-encoded with a repeating five value key.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // Same five-step rotation as TrackedMessageInfoListDeserialiser's decode, but with
            // different key values; for example, index 3 uses key 10 here and 95 there.
            switch (index % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Element and attribute names of the scheme XML, public so that code outside this class can
     * refer to them.
     */
    public static final String SCHEMES_ELEMENT = "Schemes";

    public static final String SCHEME_ELEMENT = "Scheme";

    public static final String TRACKED_MESSAGE_DEFINITION_ELEMENT = "TrackedMessageDefinition";

    public static final String RESPONSE_MESSAGE_DEFINITION_ELEMENT = "ResponseMessageDefinition";

    public static final String TRACKED_MESSAGE_INFOS_ELEMENT = "TrackedMessageInfos";

    public static final String TRACKED_MESSAGE_INFO_ELEMENT = "TrackedMessageInfo";

    public static final String TRACKED_MESSAGES_ELEMENT = "TrackedMessages";

    public static final String MESSAGE_ELEMENT = "Message";

    public static final String MESSAGE_CONTROL_ID_ELEMENT = "MessageControlId";

    public static final String FIELD_ELEMENT = "Field";

    public static final String RESPONSE_MESSAGES_ELEMENT = "ResponseMessages";

    public static final String RESPONSE_MESSAGE_INFOS_ELEMENT = "ResponseMessageInfos";

    public static final String RESPONSE_MESSAGE_INFO_ELEMENT = "ResponseMessageInfo";

    public static final String RESPONSE_CONTROL_ID_ELEMENT = "ResponseControlId";

    public static final String RESPONSE_CODE_ELEMENT = "ResponseCode";

    public static final String PERSIST_RESPONSE_MESSAGES_ELEMENT = "PersistResponseMessages";

    public static final String ROUTE_RESPONSE_MESSAGES_ELEMENT = "RouteResponseMessages";

    public static final String RESPONSE_TIMEOUT_RESEND_ELEMENT = "ResponseTimeoutResend";

    public static final String RESPONSE_CODE_RESEND_ELEMENT = "ResponseCodeResend";

    public static final String RESPONSE_CODE_ACTIONS_ELEMENT = "ResponseCodeActions";

    public static final String RESPONSE_CODE_ACTION_ELEMENT = "ResponseCodeAction";

    public static final String ERROR_ACTIONS_ELEMENT = "ErrorActions";

    public static final String ERROR_ACTION_ELEMENT = "ErrorAction";

    public static final String ID_ATTRIBUTE = "";

    public static final String ENGINE_ID_ATTRIBUTE = "";

    public static final String NAME_ATTRIBUTE = "name";

    public static final String TRACK_ANY_NON_RESPONSE_MESSAGE_ATTRIBUTE = "trackAnyNonResponseMessage";

    public static final String ACCEPT_ANY_RESPONSE_MESSAGE_ATTRIBUTE = "acceptAnyResponseMessage";

    public static final String PATH_ATTRIBUTE = "path";

    public static final String PERSIST_ATTRIBUTE = "persist";

    public static final String ROUTE_ATTRIBUTE = "route";

    public static final String MAX_RESENDS_ATTRIBUTE = "maxResends";

    public static final String DELAY_BETWEEN_RESENDS_ATTRIBUTE = "delayBetweenResends";

    public static final String TIMEOUT_ATTRIBUTE = "timeout";

    public static final String ACCEPT_ANY_RESPONSE_CODE_ATTRIBUTE = "acceptAnyResponseCode";

    public static final String CODE_ATTRIBUTE = "code";

    public static final String ACK_TYPE_ATTRIBUTE = "";

    public static final String ACTION_ATTRIBUTE = "action";

    public static final String RESEND_ORIGINAL_ATTRIBUTE = "resendOriginal";

    public static final String NOTIFY_ATTRIBUTE = "notify";

    public static final String ERROR_ATTRIBUTE = "error";

    public static final String DESTINATION_ATTRIBUTE = "destination";

    public static final String DUPLICATE_RESPONSE_ERROR = "DuplicateResponse";

    public static final String LATE_RESPONSE_ERROR = "LateResponse";

    public static final String MAX_TIMEOUT_RESENDS_ERROR = "MaxTimeoutResends";

    public static final String UNRECOGNIZED_ORIGINAL_ERROR = "UnrecognizedOriginal";

    public static final String UNSOLICITED_RESPONSE_ERROR = "UnsolicitedResponse";

    /**
     * Null until the first deserialise call; getSchemeConfigurationDOM creates it then and returns
     * the same instance afterwards.
     */
    private SchemeConfigurationDOM schemeConfigurationDOM;

    private final DefinitionProvider definitionProvider;

    private final IdConverter idConverter;

    private final DocumentBuilderFactory documentBuilderFactory;

    /**
     * The provider and id converter are passed to every deserialiser, and the factory is used once
     * per serialise call.
     */
    public XMLSchemeConfigurationSerializer(final DefinitionProvider provider, final IdConverter idConverter, final DocumentBuilderFactory documentBuilderFactory) {
        this.definitionProvider = provider;
        this.idConverter = idConverter;
        this.documentBuilderFactory = documentBuilderFactory;
    }

    @Override
    public void serializeAll(final List schemeConfigurations, final OutputStream outputStream) throws SchemeSerializationException {
        try {
            // A new document is made on each call, so successive writes share no DOM state.
            final Document document = documentBuilderFactory.newDocumentBuilder().newDocument();
            final Element element = document.createElement(XMLSchemeConfigurationSerializer.SCHEMES_ELEMENT);
            // The element is filled before it is attached as the document root; serializeDOM reads
            // getDocumentElement, so the append must come before that call.
            new SchemesElementSerialiser(document).serialiseElement(schemeConfigurations, element);
            document.appendChild(element);
            serializeDOM(document, outputStream);
        }
        catch (final ParserConfigurationException exception) {
            // All three failure kinds get the same message. FactoryConfigurationError is an Error
            // rather than an Exception, so it needs its own catch.
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[0], exception);
        }
        catch (final FactoryConfigurationError e) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[0], e);
        }
        catch (final IOException exception) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[0], exception);
        }
    }

    @Override
    public void serialize(final SchemeConfiguration schemeConfiguration, final OutputStream outputStream) throws SchemeSerializationException {
        try {
            final Document document = documentBuilderFactory.newDocumentBuilder().newDocument();
            // A single scheme is written under a Scheme root instead of Schemes, so its output
            // differs from serializeAll with a one-item list.
            final Element element = document.createElement(XMLSchemeConfigurationSerializer.SCHEME_ELEMENT);
            new SchemeElementSerialiser(document).serialiseElement(schemeConfiguration, element);
            document.appendChild(element);
            serializeDOM(document, outputStream);
        }
        catch (final ParserConfigurationException exception) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[0], exception);
        }
        catch (final FactoryConfigurationError e) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[0], e);
        }
        catch (final IOException exception) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[0], exception);
        }
    }

    /**
     * Only the document element is passed to the serialiser, with indenting switched on.
     */
    private void serializeDOM(final Document document, final OutputStream outputStream) throws IOException {
        final XMLSerializer serialiser = new XMLSerializer();
        serialiser.setOutputByteStream(outputStream);
        final OutputFormat format = new OutputFormat();
        format.setIndenting(true);
        serialiser.setOutputFormat(format);
        serialiser.serialize(document.getDocumentElement());
    }

    @Override
    public List<SchemeConfiguration> deserializeAll(final InputStream inputStream) throws SchemeSerializationException {
        List<SchemeConfiguration> schemes;
        try {
            // SAXException is mapped to message 2 and IOException to message 3. A
            // SchemeSerializationException raised while reading passes through unchanged.
            schemes = readSchemeConfigurations(inputStream);
        }
        catch (final SAXException exception) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[2], exception);
        }
        catch (final IOException exception) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[3], exception);
        }

        return schemes;
    }

    @Override
    public SchemeConfiguration deserialize(final InputStream inputStream) throws SchemeSerializationException {
        SchemeConfiguration scheme;
        try {
            // Uses the same exception mapping as deserializeAll, but reads a single scheme.
            scheme = readSchemeConfiguration(inputStream);
        }
        catch (final SAXException exception) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[2], exception);
        }
        catch (final IOException exception) {
            throw new SchemeSerializationException(XMLSchemeConfigurationSerializer.strings[3], exception);
        }

        return scheme;
    }

    private SchemeConfigurationDOM getSchemeConfigurationDOM() throws IOException {
        // The helper is created lazily. The resource URL, resolved relative to this class, is used
        // here only in the debug message.
        if (schemeConfigurationDOM == null) {
            final URL url = XMLSchemeConfigurationSerializer.class.getResource(XMLSchemeConfigurationSerializer.strings[6]);
            // The guard skips building the concatenated message when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(XMLSchemeConfigurationSerializer.strings[4] + url + XMLSchemeConfigurationSerializer.strings[5]);
            }

            schemeConfigurationDOM = new SchemeConfigurationDOM();
        }

        return schemeConfigurationDOM;
    }

    private List<SchemeConfiguration> readSchemeConfigurations(final InputStream inputStream) throws SchemeSerializationException, IOException, SAXException {
        // Each read parses a new Document with the shared helper, so only the helper is reused
        // between calls.
        final Document document = getSchemeConfigurationDOM().buildDocument(new InputSource(inputStream));
        final JXPathContext context = XPathContextFactory.newContext(document);

        final List<SchemeConfiguration> schemeConfigurations = new ArrayList<>();
        // Deserialised schemes are appended to the list passed in, starting from the path at index
        // 7.
        new SchemesElementDeserialiser(definitionProvider, context, schemeConfigurations, idConverter).deserializeElement(XMLSchemeConfigurationSerializer.strings[7]);

        return schemeConfigurations;
    }

    private SchemeConfiguration readSchemeConfiguration(final InputStream inputStream) throws SchemeSerializationException, IOException, SAXException {
        final Document document = getSchemeConfigurationDOM().buildDocument(new InputSource(inputStream));
        final JXPathContext context = XPathContextFactory.newContext(document);

        // The single scheme is read from the path at index 1 and returned directly, with no list
        // involved.
        return new SchemeElementDeserialiser(definitionProvider, context, idConverter).deserializeSchemeConfiguration(XMLSchemeConfigurationSerializer.strings[1]);
    }

}
