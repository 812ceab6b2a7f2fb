/*
 * Holds no state and exposes only its class name as CLASS.
 */
package com.hp.mwlabs.csf;

public class PartitionImpl
{

  public PartitionImpl()
  {
  }

  public static final String CLASS = PartitionImpl.class.getName();

}
