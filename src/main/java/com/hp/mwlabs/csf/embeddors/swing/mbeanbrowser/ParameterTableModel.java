/*
 * A two-column table model for entering the arguments of one MBean operation. Each row is one
 * parameter from the operation's signature, with its name in the first column and a user-entered
 * value in the second. The constructor builds parallel name and value lists of equal length, with
 * every value starting as null. Only the value column is editable, and setValueAt stores whatever
 * object it is given without conversion.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import java.util.ArrayList;

import javax.management.MBeanFeatureInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.table.AbstractTableModel;

public class ParameterTableModel extends AbstractTableModel {

  /**
   * Parallel lists indexed by row, each with one entry per signature parameter; the row count is
   * their shared size.
   */
  ArrayList m_propNames = new ArrayList();
  ArrayList m_propVals = new ArrayList();
    
  ObjectName m_objectName;
  MBeanOperationInfo m_opInfo;
  MBeanServer m_server;
  MBeanParameterInfo[] params;

  //------------------------------------------------------------------------
  // Constructors
  //------------------------------------------------------------------------

  public ParameterTableModel(MBeanServer server, ObjectName objectName, MBeanOperationInfo opInfo) {
    m_objectName = objectName;
    m_server = server;
    m_opInfo = opInfo;

    try {
    	// Any exception here is printed, and the model keeps the rows added before it, possibly
    	// none.
    	params = m_opInfo.getSignature();
    	int length = params.length;
    	for (int i = 0; i < length; i++) {
        MBeanFeatureInfo param = params[i];
        // A parameter with a null or empty name gets a positional name; for example, an unnamed
        // third parameter is shown as p2.
        if (param.getName() != null && param.getName().length() != 0) {
          m_propNames.add(param.getName());
        } else {
        	m_propNames.add("p" + i);
        }
        // Placeholder that keeps the value list as long as the name list.
        m_propVals.add(null);
      }
    } catch (Exception tx) {
    	tx.printStackTrace();
    }


  }

  //------------------------------------------------------------------------
  // Implement TableModel interface
  //------------------------------------------------------------------------

  public String getColumnName(int columnIndex) {
    String retval;
    switch (columnIndex) {
      case 0:
        retval = "Parameter"; //$NON-NLS-1$
        break;
      case 1:
        retval = "Value"; //$NON-NLS-1$
        break;
      // Any index beyond the two columns gets the header "?".
      default:
        retval = "?"; //$NON-NLS-1$
        break;
    }
  return retval;
  }


  public int getColumnCount() {
    return 2;
  }

  public int getRowCount() {
    return m_propNames.size();
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    Object retval;
    if (columnIndex == 0) {
      retval = this.m_propNames.get(rowIndex);
    } else {
      // Every column other than 0 reads from the value list.
      retval = this.m_propVals.get(rowIndex);
    }
    return retval;

  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Edits to column 0 are ignored; an out-of-range row throws IndexOutOfBoundsException, which
    // is printed rather than propagated.
    if (columnIndex == 1) {
      try {
        this.m_propVals.set(rowIndex, aValue);
      } catch (Exception tx) {
        tx.printStackTrace();
      }
    }
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    boolean retval = false;
    switch (columnIndex) {
      case 0:
        retval = false;
        break;
      case 1:
        retval = true;
        break;
      default:
        retval = false;
        break;
    }
    return retval;
  }
  
}
