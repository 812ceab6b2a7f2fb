/*
 * Wraps an MBeanOperationInfo so that anything displaying it through toString shows only the
 * operation's name.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import javax.management.MBeanOperationInfo;

class OperationListElement {
  private MBeanOperationInfo m_operationInfo = null;
  
  public OperationListElement(MBeanOperationInfo operationInfo)
  {
    m_operationInfo = operationInfo;
  }
  
  public MBeanOperationInfo getOperationInfo() {
    return m_operationInfo;
  }
  
  public String toString() {
    return m_operationInfo.getName();
  }
}
