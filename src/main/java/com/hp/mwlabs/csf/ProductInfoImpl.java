/*
 * Product information supplied by BundleProductInfo from the named bundle and key prefix, with
 * only a CLASS constant added.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.lang.ProductInfo;
import com.hp.mw.common.util.BundleProductInfo;

public class ProductInfoImpl extends BundleProductInfo
  implements ProductInfo
{

  public ProductInfoImpl(String bundle, String prefix)
  {
    super(bundle, prefix);
  }

  public static final String CLASS = ProductInfoImpl.class.getName();
}
