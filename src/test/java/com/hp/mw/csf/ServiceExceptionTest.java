/*
 * Checks the messages of ServiceException and ConfigurationException built from a class name, a
 * key and arguments. It also checks the root cause they keep and the printed names of the States
 * constants.
 */
package com.hp.mw.csf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ServiceExceptionTest {

    static final String CLASS = ServiceExceptionTest.class.getName();

    @Test
    void carriesTheBundleTextAndItsRootCause() {
        IOException cause = new IOException("disk gone");
        // Key 17 with the arguments "kernel" and the failed state gives the text below, where the
        // state prints as its name and number.
        ServiceException e = new ServiceException(CLASS, 17, cause, "kernel", States.STATE_FAILED);
        assertEquals("Kernel kernel failed to initialize: failed(10).", e.getMessage());
        assertSame(cause, e.getRootCause());
    }

    @Test
    void missingBundleOrKeyStillGivesAReadableText() {
        // Key 99 has no text for this class, yet the message must still carry the class, the key
        // and the argument.
        String noKey = new ServiceException(CLASS, 99, null, "x").getMessage();
        assertTrue(noKey.contains(CLASS) && noKey.contains("99") && noKey.contains("x"), noKey);
        String noBundle = new ConfigurationException("no.such.Bundle", "MSG_FAILED_LOAD", null, "file:/a").getMessage();
        assertTrue(noBundle.contains("no.such.Bundle") && noBundle.contains("MSG_FAILED_LOAD") && noBundle.contains("file:/a"), noBundle);
    }

    @Test
    void aStatePrintsItsName() {
        assertEquals("running", States.STATE_RUNNING.getName());
        assertEquals("destroyed", States.STATE_DESTROYED.getName());
    }
}
