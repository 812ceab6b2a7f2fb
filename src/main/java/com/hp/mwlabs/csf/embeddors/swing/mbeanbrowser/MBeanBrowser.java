/*
 * A Swing application that connects over a TCP JMX connector and hands the resulting server stub,
 * through a SwingConnector, to the main panel for browsing. execute connects once at startup.
 * ConnectAction repeats that connection and DisconnectAction undoes it, while handleDisconnect
 * reacts when the connector reports a dropped connection. Each of these paths sets the two
 * actions' enabled flags to opposite values, so only one of them can be used at a time. The
 * preferences dialog reads and writes the same host, port and timeout keys that every connect call
 * reads.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import com.hp.mw.common.lang.Application;
import com.hp.mw.common.swing.SwingUtils;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.jmx.connector.tcp.ConnectorClient;
import com.hp.mwlabs.jmx.mbeanserver.swing.SwingConnector;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

public class MBeanBrowser extends com.hp.mw.common.swing.AbstractSwingApplication implements com.hp.mwlabs.common.util.messaging.DisconnectListener {
  /**
   * Used both as the resource bundle base name and as the key owner in every ResourceManager
   * lookup.
   */
  public static final String CLASS = MBeanBrowser.class.getName();

  public static void main(String[] args) {
    try {
      Application application = new MBeanBrowser(args);
      application.execute();
    } catch (Throwable t) {
      // Prints the message of the thrown error, then follows WrapperException root causes,
      // printing each one, until it reaches a cause that is not a wrapper.
      Throwable e1 = t;

      do {
        System.err.println(e1.getMessage());

        if (e1 instanceof com.hp.mw.common.lang.WrapperException) {
          e1 = ((com.hp.mw.common.lang.WrapperException)e1).getRootCause();
        } else {
          e1 = null;
        }
      } while (e1 != null);

      // Exits with status 1 after a startup failure; -help, answered by the usage, exits with 0.
      System.exit(java.util.Arrays.asList(args).contains("-" + Switches.HELP) ? 0 : 1);
    }
  }

  public MBeanBrowser(String[] args) throws com.hp.mw.common.lang.ApplicationException {
    super(args);
  }

  /**
   * The only command-line switch is -help; no file arguments are accepted or required.
   */
  protected com.hp.mw.common.util.Argument[] getArguments() {
    return new com.hp.mw.common.util.Argument[] {
      new com.hp.mw.common.util.Argument(Switches.HELP, false)
    };
  }

  protected boolean getAcceptsFiles() {
    return false;
  }

  protected boolean getRequiresFiles() {
    return false;
  }

  public String getResourceBundleBaseName() {
    return CLASS;
  }

  /**
   * m_frame is only set by handleFrameCreated for a frame named main, so this method depends on
   * super.execute having produced that frame.
   */
  public void execute() throws com.hp.mw.common.lang.ApplicationException {
    super.execute();

    try {
      try {
        // The wait cursor covers the blocking connect; the finally block restores the default
        // cursor whether or not the connect succeeds.
        m_frame.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

        m_browser = (MainPanel) SwingUtils.findChild(m_frame.getContentPane(), MainPanel.class);

        m_connector = new ConnectorClient();
        // The timeout key is multiplied by 1000 before it is passed on, so the default of 3 is
        // passed as 3000.
        m_serverStub =
          m_connector.connect(
            java.net.InetAddress.getByName(ResourceManager.getString(CLASS, "default.jmxHost", "localhost")),
            ResourceManager.getInteger(CLASS, "default.jmxPort", 2000),
            ResourceManager.getLong(CLASS, "default.jmxTimeout", 3L) * 1000L,
            this);
      } finally {
        m_frame.setCursor(java.awt.Cursor.getDefaultCursor());
      }

      m_browser.requestFocus();
      // The stub is given to the SwingConnector before the panel receives that connector, so the
      // panel never sees a connector without a server.
      m_swingConnector.setMBeanServer(m_serverStub);
      m_browser.setMBeanServer(m_swingConnector);
      m_connectAction.setEnabled(false);
      m_disconnectAction.setEnabled(true);
    } catch (Throwable t) {
      // Any failure, including a failed host lookup or a missing MainPanel, is reported in a
      // dialog and leaves Connect enabled for a retry.
      t.printStackTrace();

      javax.swing.JOptionPane.showMessageDialog(
        m_frame,
        ResourceManager.formatString(
          CLASS,
          "FAILED_TO_CONNECT_MESSAGE",
          t),
        ResourceManager.getString(
          CLASS,
          "FAILED_TO_CONNECT_TITLE"),
        javax.swing.JOptionPane.ERROR_MESSAGE);

      m_connectAction.setEnabled(true);
      m_disconnectAction.setEnabled(false);
    }
  }

  /**
   * Every frame is registered with the SwingConnector, but only the one named main is kept as
   * m_frame.
   */
  protected void handleFrameCreated(javax.swing.JFrame frame) {
    m_swingConnector.setFrame(frame);

    String name = frame.getName();

    if (name != null && name.equals("main")) {
      m_frame = frame;
    }
  }

  /**
   * The panel and the SwingConnector are detached before the stub is disconnected. The finally
   * block still resets the actions and destroys the panel if the disconnect throws.
   */
  protected void handleFrameDestroyed(javax.swing.JFrame frame) {
    String name = frame.getName();

    if (name != null && name.equals("main")) {
      try {
        if (m_serverStub != null) {
          m_browser.setMBeanServer(null);
          m_swingConnector.setMBeanServer(null);
          m_connector.disconnect(m_serverStub);
          m_serverStub = null;
        }
      } catch (Throwable t) {
        javax.swing.JOptionPane.showMessageDialog(
          m_frame,
          ResourceManager.formatString(
            CLASS,
            "FAILED_TO_DISCONNECT_MESSAGE",
            t),
          ResourceManager.getString(
            CLASS,
            "FAILED_TO_DISCONNECT_TITLE"),
          javax.swing.JOptionPane.ERROR_MESSAGE);
      } finally {
        m_connectAction.setEnabled(true);
        m_disconnectAction.setEnabled(false);
        m_browser.destroy();
      }
    }
  }

  /**
   * The panel is pre-filled from the keys that connect reads; the timeout is read as an int here
   * but as a long when connecting.
   */
  protected void handleDialogCreated(javax.swing.JDialog dialog) {
    if ("preferences".equals(dialog.getName())) {
      PreferencesPanel panel = (PreferencesPanel) SwingUtils.findChild(dialog.getContentPane(), PreferencesPanel.class);

      if (panel != null) {
        panel.setHost(ResourceManager.getString(CLASS, "default.jmxHost", "localhost"));
        panel.setPort(ResourceManager.getInteger(CLASS, "default.jmxPort", 2000));
        panel.setTimeout(ResourceManager.getInteger(CLASS, "default.jmxTimeout", 3));
      }
    }
  }

  /**
   * Values are written back only when the user accepted the dialog, under the same keys that the
   * connect calls read.
   */
  protected void handleDialogDestroyed(javax.swing.JDialog dialog) {
    String name = dialog.getName();

    if (name != null && name.equals("preferences")) {
      PreferencesPanel panel = (PreferencesPanel) SwingUtils.findChild(dialog.getContentPane(), PreferencesPanel.class);

      if (panel != null && panel.getAccepted()) {
        com.hp.mw.common.util.MutableResourceManager.setString(CLASS, "default.jmxHost", panel.getHost());
        com.hp.mw.common.util.MutableResourceManager.setInteger(CLASS, "default.jmxPort", panel.getPort());
        com.hp.mw.common.util.MutableResourceManager.setInteger(CLASS, "default.jmxTimeout", panel.getTimeout());
      }
    }
  }

  /**
   * The two action fields are assigned as a side effect of building this array; both actions start
   * disabled until a connect attempt enables one of them.
   */
  protected Action[] createGlobalActions() {
    return
      new Action[] {
        m_connectAction = new ConnectAction(this),
        m_disconnectAction = new DisconnectAction(this),
        new ViewAction(this, "preferences", false)
      };
  }

  /**
   * Registered as the listener in each connect call. It clears the panel and the SwingConnector
   * without calling m_connector.disconnect. Errors from detaching the panel are ignored so that
   * the remaining resets still run.
   */
  public void handleDisconnect(com.hp.mwlabs.common.util.messaging.MessageEndpoint connection, com.hp.mwlabs.common.util.messaging.ConnectionException cause) {
    m_browser.setMBean(null);

    try {
      m_browser.setMBeanServer(null);
    } catch (Throwable t) {
    }

    m_serverStub = null;
    m_swingConnector.setMBeanServer(null);
    m_connectAction.setEnabled(true);
    m_disconnectAction.setEnabled(false);
  }

  //-----------------------------------------------------------------------
  //action classes
  //-----------------------------------------------------------------------

  public static class ConnectAction extends AbstractAction {
    private final MBeanBrowser m_application;

    public ConnectAction(MBeanBrowser mBeanBrowser) {
      super("connect");

      m_application = mBeanBrowser;
      setEnabled(false);
    }

    /**
     * An existing stub is reused rather than reconnected. The main panel is looked up again
     * because the connect in execute may have failed before m_browser was set.
     */
    public void actionPerformed(ActionEvent event) {
      try {
        if (m_application.m_serverStub == null) {
          m_application.m_serverStub =
            m_application.m_connector.connect(
              java.net.InetAddress.getByName(ResourceManager.getString(CLASS, "default.jmxHost", "localhost")),
              ResourceManager.getInteger(CLASS, "default.jmxPort", 2000),
              ResourceManager.getLong(CLASS, "default.jmxTimeout", 3L) * 1000L,
              m_application);
        }

        m_application.m_browser = (MainPanel) SwingUtils.findChild(m_application.m_frame.getContentPane(), MainPanel.class);
        m_application.m_swingConnector.setMBeanServer(m_application.m_serverStub);
        m_application.m_browser.setMBeanServer(m_application.m_swingConnector);
        m_application.m_connectAction.setEnabled(false);
        m_application.m_disconnectAction.setEnabled(true);
      } catch (Throwable t) {
        javax.swing.JOptionPane.showMessageDialog(
          m_application.m_frame,
          ResourceManager.formatString(
            CLASS,
            "FAILED_TO_CONNECT_MESSAGE",
            t),
          ResourceManager.getString(
            CLASS,
            "FAILED_TO_CONNECT_TITLE"),
          javax.swing.JOptionPane.ERROR_MESSAGE);
        m_application.m_connectAction.setEnabled(true);
        m_application.m_disconnectAction.setEnabled(false);
      }
    }
  }

  public static class DisconnectAction extends AbstractAction {
    private final MBeanBrowser m_application;

    public DisconnectAction(MBeanBrowser mBeanBrowser) {
      super("disconnect");

      m_application = mBeanBrowser;
      setEnabled(false);
    }

    /**
     * The UI is detached and the actions are flipped before the network disconnect, so a failing
     * disconnect only produces the error dialog.
     */
    public void actionPerformed(ActionEvent event) {
      m_application.m_browser.setMBean(null);

      try {
        m_application.m_browser.setMBeanServer(null);
      } catch (Throwable t) {
      }

      m_application.m_swingConnector.setMBeanServer(null);
      m_application.m_connectAction.setEnabled(true);
      m_application.m_disconnectAction.setEnabled(false);

      try {
        if (m_application.m_serverStub != null) {
          m_application.m_connector.disconnect(m_application.m_serverStub);
          m_application.m_serverStub = null;
        }
      } catch (Throwable t) {
        javax.swing.JOptionPane.showMessageDialog(
          m_application.m_frame,
          ResourceManager.formatString(
            CLASS,
            "FAILED_TO_DISCONNECT_MESSAGE",
            t),
          ResourceManager.getString(
            CLASS,
            "FAILED_TO_DISCONNECT_TITLE"),
          javax.swing.JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private JFrame m_frame;
  private MainPanel m_browser;
  private ConnectorClient m_connector;
  /**
   * Null means not connected; ConnectAction and handleFrameDestroyed test it to decide whether to
   * connect or to disconnect.
   */
  private com.hp.mw.jmx.SecureMBeanServer m_serverStub;
  private AbstractAction m_connectAction;
  private AbstractAction m_disconnectAction;
  /**
   * Created with the object, not in execute, because handleFrameCreated already uses it during
   * frame creation.
   */
  private SwingConnector m_swingConnector = new SwingConnector();

  private static class Switches {
    public static final String HELP = "help";
  }
}
