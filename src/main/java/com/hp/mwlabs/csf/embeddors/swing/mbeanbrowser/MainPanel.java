/*
 * A Swing panel for browsing the MBeans of one MBeanServer, with a query panel on the left and
 * property and operation panels for the selected MBean in tabs on the right. setMBean checks that
 * an MBean is still registered, passes it to all three panels and publishes a bracketed title as
 * the "$TITLE$" client property. Server notifications and the refresh action never requery
 * directly; they bump a counter on a daemon refresh thread. That thread wakes once per refresh
 * interval and requeries only if the counter was non-zero, so a burst of notifications collapses
 * into a single requery.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.jmx.ExtendedMBeanServerFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainPanel extends JPanel implements ChangeListener {

  public static final String CLASS = MainPanel.class.getName();

  /**
   * Channel to log to
   */
  private LogChannel m_channel;

  private MBeanServer m_server;
  private NotificationHandler m_notificationHandler;

  private QueryPanel          m_queryPanel;
  private PropertyPanel       m_propertyPanel;
  private OperationPanel      m_operationPanel;
  private JTabbedPane         m_tabPane;
  JSplitPane m_splitter; 

  /**
   * Timeout of each wait in RefreshThread.run; it is read on every loop, so a change applies from
   * the next wait.
   */
  private long                m_refreshInterval = 1000; /* milli-seconds */
  private RefreshThread       m_refreshThread;

  public MainPanel() {
    super(new BorderLayout());
    
    m_channel = LogChannelFactory.getChannel();
    m_server = null;
    m_notificationHandler = null;
    m_queryPanel = null;
    m_propertyPanel = null;
    m_operationPanel = null;
    m_tabPane = null;

    // initialize creates the notification handler, so setMBeanServer only works after construction
    // has finished.
    initialize();
  }

  public void setMBeanServer(MBeanServer server) throws Throwable {
    // Detaches the handler from the previous server so it stops kicking the refresh thread; a
    // failed removal is ignored.
    if (m_server != null) {
      try { m_server.removeNotificationListener(ExtendedMBeanServerFactory.getMBeanServerName(), m_notificationHandler); } catch (Throwable tx) {}
    }
    try {
      // The new server is stored before the listener is added, so if adding fails the panel keeps
      // this server even though the exception is rethrown.
      m_server = server;
      if (m_server != null) {
        // Listens on the server's delegate name; a null filter lets every notification through,
        // and handleNotification applies its own type check.
        m_server.addNotificationListener(ExtendedMBeanServerFactory.getMBeanServerName(), m_notificationHandler, null, null);
      }
    } catch (Throwable tx) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_NOTIFICATION_LISTENER_ADD_FAILED"); //$NON-NLS-1$
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, tx);
      throw tx;
    }
    refresh();
  }

  /**
   * The null checks cover calls made before initialize has created the panels.
   */
  public void refresh() {
    if (m_operationPanel != null) { m_operationPanel.setMBean(null); }
    if (m_propertyPanel != null) { m_propertyPanel.setMBean(null); }
    if (m_queryPanel != null) {
      m_queryPanel.setMBean(null);
      m_queryPanel.requery();
    }
  }

  public void initialize() {
    setBounds(100, 100, 800, 600);

    m_queryPanel = new QueryPanel(this);
    m_propertyPanel = new PropertyPanel(this);
    m_operationPanel = new OperationPanel(this);

    m_tabPane = new JTabbedPane();
    m_tabPane.addTab(ResourceManager.getString(CLASS, "TAB_PROPERTIES"), m_propertyPanel); //$NON-NLS-1$
    m_tabPane.addTab(ResourceManager.getString(CLASS, "TAB_OPERATIONS"), m_operationPanel); //$NON-NLS-1$
    // Added after both tabs, so adding them during construction does not trigger stateChanged.
    m_tabPane.addChangeListener(this);
    
    m_splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_queryPanel, m_tabPane);
    // Extra width is split equally between the query list and the tabs.
    m_splitter.setResizeWeight(0.5);
    this.add(m_splitter, BorderLayout.CENTER);

    m_refreshThread = new RefreshThread(this);
    m_refreshThread.start();

    m_notificationHandler = new NotificationHandler();

    // Starting with no selection clears all three panels and sets a null title.
    setMBean(null);

    // Publishes the panel's actions under the client property key "$ACTIONS$".
    putClientProperty("$ACTIONS$", createComponentActions()); //$NON-NLS-1$
    m_queryPanel.requery();
  }

  /**
   * Stops the refresh thread and removes the notification listener from the server, ignoring a
   * failure. Calling this twice throws NullPointerException.
   */
  public void destroy() {
    m_refreshThread.kill();
    m_refreshThread = null;
    if (m_server != null) {
      try { m_server.removeNotificationListener(ExtendedMBeanServerFactory.getMBeanServerName(), m_notificationHandler); } catch (Throwable tx) {}
    }
  }

  protected Action[] createComponentActions() {
    return new Action[] {
      new RefreshAction(this),
    };
  }

  public MBeanServer getMBeanServer() {
    return m_server;
  }

  public void setMBean(ObjectName mbean) {
    String title = null;
    try {
      if (mbean != null) {
        // Called only to confirm the MBean is still registered; its result is unused. If the MBean
        // is gone, the catch clears every panel. For example, the name a:type=X gives the title
        // [a:type=X].
        m_server.getObjectInstance(mbean);
        title = '[' + mbean.toString() + ']';
      }
      m_queryPanel.setMBean(mbean);
      m_propertyPanel.setMBean(mbean);
      m_operationPanel.setMBean(mbean);
    } catch (InstanceNotFoundException ignored) {
      // Set mbean to null to clear property and operation panels.
      m_queryPanel.setMBean(null);
      m_propertyPanel.setMBean(null);
      m_operationPanel.setMBean(null);
      title = null;
    }
    putClientProperty("$TITLE$", title); //$NON-NLS-1$
  }

  public void actionPerformed(ActionEvent event) {
  }

  public void propertyChange(PropertyChangeEvent event) {
  }

  /**
   * Selecting the Properties tab clears the selection and requeries; selecting Operations does
   * nothing.
   */
  public void stateChanged(ChangeEvent event) {
  	if (m_tabPane.getSelectedComponent() == m_propertyPanel) {
      refresh();
  	}
  }

  //--------------------------------------------------------------------------
  // RefreshThread
  //--------------------------------------------------------------------------

  private static class RefreshThread extends Thread {
    /**
     * Lock guarding m_running and m_kicks; run waits on it and kill notifies it.
     */
    public Object m_sync;
    public boolean m_running;
    /**
     * Count of refresh requests since the last wake; only whether it is non-zero matters.
     */
    public int m_kicks;
    private final MainPanel mainPanel;

    public RefreshThread(MainPanel panel) {
      super("MBeanBrowserRefresh"); //$NON-NLS-1$
      mainPanel = panel;
      m_sync = new Object();
      m_running = false;
      m_kicks = 0;
      // A daemon thread, so a refresh thread that is never killed does not keep the JVM alive.
      setDaemon(true);
    }

    public void start() {
      synchronized (m_sync) {
        // Set before super.start so run cannot see false and exit at once.
        m_running = true;
      }
      super.start();
    }

    public void kill() {
      synchronized (m_sync) {
        m_running = false;
        // Ends run's timed wait early; run may do one last requery if kicks are pending, then
        // returns on its next loop.
        m_sync.notify();
      }
    }

    public void kick() {
      synchronized (m_sync) {
        // No notify here, so a kick is handled only when the current wait times out, and all kicks
        // within one interval give one requery.
        m_kicks++;
      }
    }

    public void run() {
      while (true) {
        int kicks;
        synchronized (m_sync) {
          if (m_running == false) { return; }
          // An interrupt is treated like a timeout.
          try { m_sync.wait(mainPanel.m_refreshInterval); } catch (InterruptedException ignored) {}
          kicks = m_kicks;
          // Reset under the lock, so kicks that arrive during the requery count toward the next
          // round.
          m_kicks = 0;
        }
        if (kicks > 0) {
          // Runs outside the lock so kick callers never block on a requery.
          mainPanel.m_queryPanel.requery();
        }
      }
    }

  } // class RefreshThread

  //------------------------------------------------------------------------
  // Notification Handler
  //------------------------------------------------------------------------

  public class NotificationHandler implements NotificationFilter, NotificationListener {
    /**
     * Checks to see if the notification is enabled.
     *
     * @param notification The notification to check
     *
     * @return <code>true</code> if the notification is for a MBean (un)registration
     *         or a changed or invoked MBean attribute or operation; <code>false</code>
     *         otherwise.
     */
    public boolean isNotificationEnabled(Notification notification) {
      // Registration types use the MBeanServerNotification constants; the other two are matched as
      // literal type strings.
      return notification.getType().equals(MBeanServerNotification.REGISTRATION_NOTIFICATION) ||
             notification.getType().equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION) ||
             notification.getType().equals("jmx.mbean.changed") || //$NON-NLS-1$
             notification.getType().equals("jmx.mbean.invoked"); //$NON-NLS-1$
    }

    public synchronized void handleNotification(Notification notification, Object handback) {
      if (isNotificationEnabled(notification)) {
        // Null once destroy has run, so later notifications are dropped.
        if (m_refreshThread != null) {
          m_refreshThread.kick();
        }
      }
    }
  } // class NotificationHandler

  static class RefreshAction  extends AbstractAction {

		private final MainPanel mainPanel;

		public RefreshAction(MainPanel panel) {
      super        ("refresh"); //$NON-NLS-1$
      this.mainPanel = panel;
    }

    public void actionPerformed(ActionEvent event) {
      // The refresh thread picks the kick up at its next wake, up to one refresh interval later.
      mainPanel.m_refreshThread.kick();
    }

  } // class RefreshAction
} // class MainPanel
