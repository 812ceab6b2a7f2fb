/*
 * Stand-in for the absent maker's library class InputStreamUtils, written from its callers in this
 * project: reads a stream to its end.
 */
package com.hp.mwlabs.common.io;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

    private InputStreamUtils() {
    }

    /** Returns every byte left in the stream; the stream is not closed. */
    public static byte[] readByteArray(InputStream stream) throws IOException {
        return stream.readAllBytes();
    }
}
