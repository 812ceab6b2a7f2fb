/*
 * ProductInfo subtype used as the type that Product returns.
 */
package com.hp.mw.csf;

import com.hp.mw.common.lang.ProductInfo;

public interface ProductDescriptor
    extends ProductInfo
{
}
