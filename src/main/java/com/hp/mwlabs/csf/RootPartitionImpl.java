/*
 * Returned by RootPartitionManagerImpl.createServiceImplementation; it adds only a protected CLASS
 * that hides PartitionImpl.CLASS.
 */
package com.hp.mwlabs.csf;

public class RootPartitionImpl extends PartitionImpl
{

  public RootPartitionImpl()
  {
  }

  protected static final String CLASS = RootPartitionImpl.class.getName();
}
