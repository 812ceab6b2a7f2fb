/*
 * Checks that a descriptor holding one archive writes an Archive element that carries the
 * archive's url, its source and its reload value as attributes.
 */
package com.hp.mw.csf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ServiceDescriptorSupportTest {

    @Test
    void theElementKeepsEachArchiveWithItsSource() throws Exception {
        ServiceDescriptorSupport descriptor = new ServiceDescriptorSupport();
        descriptor.setName("s");
        // The arguments are url, source and reload; the int 30 comes back as the attribute text
        // "30".
        descriptor.addArchive("a.jar", "a-src.jar", 30);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element archive = (Element) descriptor.createElement(document).getElementsByTagName("Archive").item(0);
        assertEquals("a.jar", archive.getAttribute("url"));
        assertEquals("a-src.jar", archive.getAttribute("source"));
        assertEquals("30", archive.getAttribute("reload"));
    }
}
