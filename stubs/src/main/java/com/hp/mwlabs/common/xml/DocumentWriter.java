/*
 * Stand-in for the absent maker's library class DocumentWriter, written from its callers in this
 * project: writes a DOM document as XML text, optionally indented and with one attribute per line.
 */
package com.hp.mwlabs.common.xml;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * With formatting on, an element holding no text other than white space gets each child on a line
 * of its own, indented by its depth, and the white space between them is replaced; an element with
 * text keeps its content as it is. So writing a document read back from this writer's output gives
 * the same text again.
 */
public class DocumentWriter {

    private String m_encoding = "UTF-8";

    private boolean m_breakAttributes;

    private boolean m_format;

    private int m_indentation;

    public DocumentWriter() {
    }

    /** Sets the encoding named in the XML declaration; the writer given to write() does the encoding. */
    public void setEncoding(String encoding) {
        m_encoding = encoding;
    }

    public void setBreakAttributes(boolean breakAttributes) {
        m_breakAttributes = breakAttributes;
    }

    public void setFormat(boolean format) {
        m_format = format;
    }

    public void setIndentation(int indentation) {
        m_indentation = indentation;
    }

    public void write(Document document, Writer out) throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"" + m_encoding + "\"?>");
        for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
            newLine(out, 0);
            writeNode(child, out, 0);
        }
        newLine(out, 0);
        out.flush();
    }

    private void writeNode(Node node, Writer out, int depth) throws IOException {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            writeElement((Element) node, out, depth);
            break;
        case Node.TEXT_NODE:
            out.write(escape(node.getNodeValue(), false));
            break;
        case Node.CDATA_SECTION_NODE:
            out.write("<![CDATA[" + node.getNodeValue() + "]]>");
            break;
        case Node.COMMENT_NODE:
            out.write("<!--" + node.getNodeValue() + "-->");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            out.write("<?" + node.getNodeName() + (node.getNodeValue().length() > 0 ? " " + node.getNodeValue() : "") + "?>");
            break;
        case Node.ENTITY_REFERENCE_NODE:
            out.write("&" + node.getNodeName() + ";");
            break;
        case Node.DOCUMENT_TYPE_NODE:
            writeDoctype((DocumentType) node, out);
            break;
        default:
            break;
        }
    }

    private void writeElement(Element element, Writer out, int depth) throws IOException {
        String name = element.getTagName();
        out.write("<" + name);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (i > 0 && m_breakAttributes) {
                newLine(out, 0);
                out.write(" ".repeat(depth * m_indentation + name.length() + 2));
            } else {
                out.write(' ');
            }
            out.write(attribute.getNodeName() + "=\"" + escape(attribute.getNodeValue(), true) + "\"");
        }
        if (!element.hasChildNodes()) {
            out.write("/>");
            return;
        }
        out.write('>');
        boolean block = m_format && !hasText(element);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (block) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    continue;
                }
                newLine(out, depth + 1);
            }
            writeNode(child, out, depth + 1);
        }
        if (block) {
            newLine(out, depth);
        }
        out.write("</" + name + ">");
    }

    private void writeDoctype(DocumentType doctype, Writer out) throws IOException {
        out.write("<!DOCTYPE " + doctype.getName());
        if (doctype.getPublicId() != null) {
            out.write(" PUBLIC \"" + doctype.getPublicId() + "\" \"" + doctype.getSystemId() + "\"");
        } else if (doctype.getSystemId() != null) {
            out.write(" SYSTEM \"" + doctype.getSystemId() + "\"");
        }
        String subset = doctype.getInternalSubset();
        if (subset != null && subset.length() > 0) {
            out.write(" [" + subset + "]");
        }
        out.write('>');
    }

    /** True when a text or CDATA child holds more than white space. */
    private static boolean hasText(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            short type = child.getNodeType();
            if ((type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) && child.getNodeValue().trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    private void newLine(Writer out, int depth) throws IOException {
        out.write(System.lineSeparator());
        if (m_format) {
            out.write(" ".repeat(depth * m_indentation));
        }
    }

    private static String escape(String text, boolean attribute) {
        StringBuilder buffer = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '"':
                buffer.append(attribute ? "&quot;" : "\"");
                break;
            case '\n':
            case '\t':
            case '\r':
                // Kept as references where a parser would otherwise fold them into spaces.
                if (attribute || c == '\r') {
                    buffer.append("&#").append((int) c).append(';');
                } else {
                    buffer.append(c);
                }
                break;
            default:
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
