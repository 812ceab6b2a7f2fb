/*
 * Stand-in for the absent maker's library class DTDResolver, written from its callers in this
 * project: an entity resolver that keeps parsers off the network. No DTDs ship with the project, so
 * every external DTD or entity resolves to empty text.
 */
package com.hp.mw.common.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DTDResolver implements EntityResolver {

    private static final DTDResolver INSTANCE = new DTDResolver();

    private DTDResolver() {
    }

    public static EntityResolver getInstance() {
        return INSTANCE;
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        InputSource source = new InputSource(new StringReader(""));
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        return source;
    }
}
