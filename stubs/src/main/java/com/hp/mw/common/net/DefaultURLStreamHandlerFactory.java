/*
 * Stand-in for the absent maker's library class DefaultURLStreamHandlerFactory, written from its
 * callers in this project: the factory a server installs for the whole VM. It leaves every
 * protocol to the JDK's own handlers (and to those named by java.protocol.handler.pkgs).
 */
package com.hp.mw.common.net;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/** URL stream handler factory that serves each protocol with the JDK's handler. */
public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory {

    /** Returns null, which makes java.net.URL use its own handler for the protocol. */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return null;
    }
}
