package com.hp.mw.csf;

/**
 * The class declaration for service kernel.
 *
 */
public interface ServiceKernel {
    /** Return the name of kernel.*/
    String getName();
    /** Return the name of the embeddor.*/
    String getEmbeddorName();
}
