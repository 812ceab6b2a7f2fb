/*
 * A named Product, and the type a Kernel accepts through setEmbeddor.
 */
package com.hp.mw.csf;

public interface Embeddor
    extends Product
{
    public String getName();
}
