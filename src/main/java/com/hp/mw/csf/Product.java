/*
 * Anything that can describe itself with a ProductDescriptor.
 */
package com.hp.mw.csf;

public interface Product
{
    public ProductDescriptor getProductDescriptor();
}
