// Stand-in for the outside library com.norvabex (not served by any registry): written from its callers in this project.
package com.norvabex.io.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Rewrites XML text, using the JDK's DOM parser and transformer.
 */
public final class XmlTransformer {

    /** What {@link XmlTransformer#transform(String, Op)} does. */
    public enum Op {
        /**
         * Indents elements, two spaces a level, and puts each top-level node on its own line;
         * keeps the XML declaration and doctype. Attributes come out in the parser's order.
         */
        PRETTIFY,
        /**
         * Writes the canonical form (Canonical XML 1.0, comments kept): no XML declaration or
         * doctype, attributes sorted, empty elements as start and end tag, entities and CDATA
         * sections replaced by their text.
         */
        CANONICALIZE
    }

    private static final Pattern XML_DECLARATION = Pattern.compile("^\\uFEFF?\\s*(<\\?xml\\s[^>]*\\?>)");
    private static final Pattern LINE_DELIMITER = Pattern.compile("\r\n|\r|\n");
    private static final String INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";

    private XmlTransformer() {
    }

    /**
     * Transforms XML text. The result uses the first line delimiter of {@code xml} (or the
     * platform's when it has none).
     *
     * @throws TransformerException when {@code xml} is not well-formed; the message tells the line
     *         and column of the error
     */
    public static String transform(String xml, Op op) throws TransformerException {
        Document doc = parse(xml, op == Op.CANONICALIZE);
        String result;
        if (op == Op.PRETTIFY) {
            result = prettify(doc, xml);
        } else {
            StringBuilder sb = new StringBuilder(xml.length());
            canonicalize(doc, sb);
            result = sb.toString();
        }
        return LINE_DELIMITER.matcher(result).replaceAll(Matcher.quoteReplacement(lineDelimiter(xml)));
    }

    private static String lineDelimiter(String text) {
        Matcher m = LINE_DELIMITER.matcher(text);
        return m.find() ? m.group() : System.lineSeparator();
    }

    private static Document parse(String xml, boolean coalesce) throws TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setCoalescing(coalesce);
        factory.setExpandEntityReferences(true);
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // No external DTD is fetched; the text is transformed as it stands.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException e) {
                }

                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                @Override
                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXParseException e) {
            throw new TransformerException("Line " + e.getLineNumber() + ", column " + e.getColumnNumber()
                    + ": " + e.getMessage(), e);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new TransformerException(e.getMessage(), e);
        }
    }

    private static String prettify(Document doc, String xml) throws TransformerException {
        stripWhitespace(doc.getDocumentElement(), false);

        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(INDENT_AMOUNT, "2");
        // The serializer puts nodes outside the root element on one line, so the declaration, the
        // doctype and each top-level node are written here one a line.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        StringBuilder out = new StringBuilder(xml.length() + xml.length() / 4);
        Matcher declaration = XML_DECLARATION.matcher(xml);
        if (declaration.find()) {
            out.append(declaration.group(1)).append('\n');
        }
        for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
                appendDoctype((DocumentType) child, out);
            } else {
                StringWriter node = new StringWriter();
                transformer.transform(new DOMSource(child), new StreamResult(node));
                out.append(node.toString().strip());
            }
            out.append('\n');
        }
        return out.toString();
    }

    private static void appendDoctype(DocumentType doctype, StringBuilder out) {
        out.append("<!DOCTYPE ").append(doctype.getName());
        if (doctype.getPublicId() != null) {
            out.append(" PUBLIC \"").append(doctype.getPublicId()).append("\" \"").append(doctype.getSystemId())
                    .append('"');
        } else if (doctype.getSystemId() != null) {
            out.append(" SYSTEM \"").append(doctype.getSystemId()).append('"');
        }
        String internalSubset = doctype.getInternalSubset();
        if (internalSubset != null && !internalSubset.isBlank()) {
            out.append(" [").append(internalSubset.strip()).append(']');
        }
        out.append('>');
    }

    /**
     * Removes whitespace-only text between elements, which the indenting serializer would
     * otherwise keep next to its own indentation. Elements marked xml:space="preserve" are left
     * alone.
     */
    private static void stripWhitespace(Element element, boolean preserve) {
        String space = element.getAttributeNS(XMLConstants.XML_NS_URI, "space");
        if (!space.isEmpty()) {
            preserve = "preserve".equals(space);
        }
        Node child = element.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE) {
                if (!preserve && child.getNodeValue().isBlank()) {
                    element.removeChild(child);
                }
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                stripWhitespace((Element) child, preserve);
            }
            child = next;
        }
    }

    private static void canonicalize(Node node, StringBuilder sb) {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE: {
                // Nodes outside the document element are separated from it by a line break.
                boolean afterRoot = false;
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    short type = child.getNodeType();
                    if (type == Node.DOCUMENT_TYPE_NODE) {
                        continue;
                    }
                    if (afterRoot) {
                        sb.append('\n');
                    }
                    canonicalize(child, sb);
                    if (type == Node.ELEMENT_NODE) {
                        afterRoot = true;
                    } else if (!afterRoot) {
                        sb.append('\n');
                    }
                }
                break;
            }
            case Node.ELEMENT_NODE:
                writeElement((Element) node, sb);
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                escape(node.getNodeValue(), sb, false);
                break;
            case Node.COMMENT_NODE:
                sb.append("<!--").append(node.getNodeValue()).append("-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                sb.append("<?").append(node.getNodeName());
                String data = node.getNodeValue();
                if (data != null && !data.isEmpty()) {
                    sb.append(' ').append(data);
                }
                sb.append("?>");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    canonicalize(child, sb);
                }
                break;
            default:
                break;
        }
    }

    private static void writeElement(Element element, StringBuilder sb) {
        sb.append('<').append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        List<Attr> namespaces = new ArrayList<>();
        List<Attr> others = new ArrayList<>();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                namespaces.add(attr);
            } else {
                others.add(attr);
            }
        }
        // Namespace declarations come first, sorted by prefix (the default one first), then the
        // attributes, sorted by namespace URI and local name.
        namespaces.sort(Comparator.comparing(a -> a.getPrefix() == null ? "" : a.getLocalName()));
        others.sort(Comparator.<Attr, String>comparing(a -> a.getNamespaceURI() == null ? "" : a.getNamespaceURI())
                .thenComparing(a -> a.getLocalName() != null ? a.getLocalName() : a.getName()));
        for (Attr attr : namespaces) {
            writeAttribute(attr, sb);
        }
        for (Attr attr : others) {
            writeAttribute(attr, sb);
        }
        sb.append('>');
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            canonicalize(child, sb);
        }
        sb.append("</").append(element.getTagName()).append('>');
    }

    private static void writeAttribute(Attr attr, StringBuilder sb) {
        sb.append(' ').append(attr.getName()).append("=\"");
        escape(attr.getValue(), sb, true);
        sb.append('"');
    }

    private static void escape(String text, StringBuilder sb, boolean attribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append(attribute ? ">" : "&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\t':
                    sb.append(attribute ? "&#x9;" : "\t");
                    break;
                case '\n':
                    sb.append(attribute ? "&#xA;" : "\n");
                    break;
                case '\r':
                    sb.append("&#xD;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
    }
}
