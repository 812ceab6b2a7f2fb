/*
 * Stand-in for the absent maker's library class DomUtils, written from its callers in this project:
 * creates, copies and writes DOM documents with the JDK's parser classes.
 */
package com.hp.mw.common.xml;

import com.hp.mwlabs.common.xml.DocumentWriter;

import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DomUtils {

    private DomUtils() {
    }

    /** Returns an empty document, without a root element. */
    public static Document newDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /** Returns a document holding only an empty root element of the given name. */
    public static Document newDocument(String rootName) throws ParserConfigurationException {
        Document document = newDocument();
        document.appendChild(document.createElement(rootName));
        return document;
    }

    /** Returns a copy of source owned by target, not yet placed in its tree. */
    public static Node cloneNode(Document target, Node source, boolean deep) {
        return target.importNode(source, deep);
    }

    /** Writes the document as indented UTF-8 XML text. */
    public static void writeDocument(Document document, Writer writer, int indentation) throws IOException {
        DocumentWriter dw = new DocumentWriter();
        dw.setFormat(true);
        dw.setIndentation(indentation);
        dw.write(document, writer);
    }
}
