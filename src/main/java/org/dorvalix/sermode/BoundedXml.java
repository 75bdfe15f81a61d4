/*
 * Parses XML from a byte array into a DOM only after a streaming pre-pass has bounded it. guard
 * first scans the raw bytes for DTD and entity declarations. It then runs a SAX pass that counts
 * nodes and nesting depth and rejects on any limit or declaration. parse then repeats the parse
 * with a DOM builder set up to refuse DTDs and external entities where the parser supports that.
 * Every SAX failure in either pass becomes the same IllegalArgumentException from rejected.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;

final class BoundedXml {
    private static IllegalArgumentException rejected() {
        return new IllegalArgumentException("문서 XML이 손상되었거나 구조가 너무 복잡합니다. 외부 참조·엔티티는 지원하지 않습니다.");
    }

    static void guard(byte[] bytes, final int maxNodes, final int maxDepth) throws Exception {
        // Input that is null or longer than 16,000,000 bytes is rejected before any parsing.
        if (bytes == null || bytes.length > 16_000_000) throw rejected();
        // ISO-8859-1 turns each byte into exactly one char. Dropping NUL chars and uppercasing
        // lets the scan also match UTF-16 encoded or lowercase spellings of the markers.
        String ascii = new String(bytes, StandardCharsets.ISO_8859_1).replace("\0", "")
            .toUpperCase(Locale.ROOT);
        if (ascii.contains("<!DOCTYPE") || ascii.contains("<!ENTITY")) throw rejected();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try { factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true); } catch (Exception ignored) {}
        XMLReader reader = factory.newSAXParser().getXMLReader();
        optional(reader, "http://xml.org/sax/features/external-general-entities", false);
        optional(reader, "http://xml.org/sax/features/external-parameter-entities", false);
        optional(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        optional(reader, "http://apache.org/xml/features/disallow-doctype-decl", true);

        // Counts elements, non-empty character callbacks, processing instructions, comments and
        // CDATA starts against maxNodes. For example, "<a>hi</a>" counts 2, so maxNodes 1 rejects
        // it. A text run that the parser splits into several callbacks counts several times.
        DefaultHandler2 handler = new DefaultHandler2() {
            int count, currentDepth;

            private void node() throws SAXException {
                if (++count > maxNodes) throw new SAXException("structure");
            }

            @Override public void startElement(String uri,String local,String qName,Attributes attributes) throws SAXException {
                node();
                // Depth grows before the check, so maxDepth 1 allows only the root element;
                // endElement undoes the increment.
                currentDepth++;
                if (currentDepth > maxDepth || attributes.getLength() > 200) throw new SAXException("structure");
            }

            @Override public void endElement(String uri,String local,String qName) { currentDepth--; }
            @Override public void characters(char[] ch,int start,int length) throws SAXException { if (length>0) node(); }
            @Override public void processingInstruction(String target,String data) throws SAXException { node(); }
            @Override public void comment(char[] ch,int start,int length) throws SAXException { node(); }
            @Override public void startCDATA() throws SAXException { node(); }
            @Override public void startDTD(String name,String publicId,String systemId) throws SAXException { throw new SAXException("DTD not allowed"); }
            @Override public InputSource resolveEntity(String publicId,String systemId) throws SAXException { throw new SAXException("External entity not allowed"); }
            @Override public InputSource resolveEntity(String name,String publicId,String baseURI,String systemId) throws SAXException { throw new SAXException("External entity not allowed"); }
        };
        reader.setContentHandler(handler);
        // The same handler serves as entity resolver and error handler, so external entity lookups
        // fail and fatal errors surface as SAXException.
        reader.setEntityResolver(handler);
        reader.setErrorHandler(handler);
        try {
            // Setting the lexical-handler property inside the try means a reader that does not
            // recognize it also ends in rejected, because that exception is a SAXException.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            reader.parse(new InputSource(new ByteArrayInputStream(bytes)));
        } catch (SAXException e) {
            throw rejected();
        }
    }

    static Document parse(byte[] bytes, int maxNodes, int maxDepth) throws Exception {
        // The bounded SAX pass must run first, because the DOM build below has no node or depth
        // limits of its own.
        guard(bytes, maxNodes, maxDepth);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        factory.setIgnoringComments(true);
        // Comments are dropped and CDATA is merged into adjacent text in the resulting tree.
        factory.setCoalescing(true);
        optional(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        optional(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        optional(factory, "http://xml.org/sax/features/external-general-entities", false);
        optional(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        try { factory.setXIncludeAware(false); } catch (UnsupportedOperationException ignored) {}
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> {
            throw new SAXException("External entity not allowed");
        });
        builder.setErrorHandler(new DefaultHandler());
        try {
            return builder.parse(new ByteArrayInputStream(bytes));
        } catch (SAXException e) {
            throw rejected();
        }
    }

    /**
     * Features the parser does not support are skipped silently, so parsing still proceeds on
     * implementations that lack them.
     */
    private static void optional(XMLReader reader, String feature, boolean value) {
        try { reader.setFeature(feature, value); } catch (SAXException ignored) {}
    }

    private static void optional(DocumentBuilderFactory factory, String feature, boolean value) {
        try { factory.setFeature(feature, value); } catch (ParserConfigurationException ignored) {}
    }

    private BoundedXml() {}
}
