/*
 * Runs a Swing desktop application that hosts a kernel: main builds the Server from the
 * command-line arguments, and execute installs the log handler and writer, runs the base
 * application, resolves the deployment URL and starts the kernel. The kernel goes through create,
 * initialize, start, stop and destroy; initialize, start and stop act only when the kernel is in
 * the created, ready or running state, and failures in create, initialize and start end in
 * destroyKernel. Window-creation callbacks connect the log, configuration, JNDI, JMX and
 * deployment views to the kernel and to one shared SwingConnector. State events from the kernel
 * enable the start and stop actions and post a status message, and a shutdown hook runs the stop
 * sequence on its own thread, halting the JVM if that takes longer than a configurable wait.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.net.URLUtils;
import com.hp.mw.common.swing.AbstractSwingApplication;
import com.hp.mw.common.swing.ApplicationEvent;
import com.hp.mw.common.swing.ApplicationEventDispatcher;
import com.hp.mw.common.swing.ClientPropertyChangeListener;
import com.hp.mw.common.swing.DefaultExceptionDialog;
import com.hp.mw.common.swing.SwingResourceManager;
import com.hp.mw.common.swing.SwingUtils;
import com.hp.mw.common.util.Argument;
import com.hp.mw.common.util.ArgumentProcessor;
import com.hp.mw.common.util.MimeTypeUtils;
import com.hp.mw.common.util.MutableResourceManager;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogException;
import com.hp.mw.common.util.logging.LogHandlerFactory;
import com.hp.mw.common.util.logging.MutableLogHandler;
import com.hp.mw.csf.Embeddor;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.State;
import com.hp.mw.csf.StateEvent;
import com.hp.mw.csf.StateListener;
import com.hp.mw.csf.States;
import com.hp.mwlabs.common.util.logging.BundleLogMessageFormat;
import com.hp.mwlabs.common.util.logging.FlowLogMessageFormat;
import com.hp.mwlabs.common.util.logging.LogHandlerImpl;
import com.hp.mwlabs.csf.DefaultLogWriter;
import com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser.MainPanel;
import com.hp.mwlabs.jmx.mbeanserver.swing.SwingConnector;
import com.hp.mwlabs.security.auditing.AuditLogMessageFormat;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JWindow;

/**
 * A C.S.F. embeddor using swing.
 */
public class Server extends AbstractSwingApplication implements Embeddor, StateListener
{
    // Attributes

    public static final String CLASS = Server.class.getName();
    /**
     * File name looked for in the product home's config directory, and then in the working
     * directory, when no deployment URL is given.
     */
    public static final String DEFAULT_DEPLOYMENT_FILE = "embeddor-deploy.xml";
    /**
     * Prefix for the system properties set by exportCommandLineArguments; an embeddorName argument
     * with value X becomes the property com.hp.cmdline.embeddorName set to X.
     */
    public static final String CMD_LINE_PROP_PREFIX = "com.hp.cmdline.";

    /**
     * Log handler installed as the global handler in execute and handed to each new kernel; null
     * until execute runs.
     */
    private MutableLogHandler m_handler;
    /**
     * Taken from the handler only after super.execute; createDeploymentURL, the view callbacks and
     * the lifecycle methods log errors through it.
     */
    private LogChannel m_channel;

    /**
     * Current kernel, or null. createKernel replaces it, StartAction clears it when the kernel
     * reports the destroyed state, and destroyKernel clears it when destroying fails.
     */
    private Kernel m_kernel;
    /**
     * Built lazily by getProductDescriptor.
     */
    private ProductDescriptor m_productDescriptor;

    /**
     * Resolved in execute and possibly replaced from the URL dialog; each new kernel and the
     * configuration browser receive it. Null if resolution failed.
     */
    private URL m_deploymentURL;
    /**
     * Last directory chosen in the URL dialog; it seeds that dialog and the deploy file chooser.
     * Null until the URL dialog has been closed once.
     */
    private File m_deploymentDirectory;

    /**
     * Created along with a frame named mdimain or sdimain; startKernel writes the window title
     * through its $TITLE$ client property, so a main frame must exist before a start succeeds.
     */
    private JComponent m_dummy;

    /**
     * Kept in fields, not only in the action array, so that stateChanged can forward kernel state
     * events to both actions.
     */
    private StartAction m_startAction;
    private StopAction m_stopAction;

    /**
     * One connector shared by the JMX browser, the deployment window and the deploy dialog. It
     * points at the kernel's agent after initialization, is reset to null by destroyKernel, and is
     * given each newly created frame.
     */
    private SwingConnector m_localConnector;


    /**
     * Creates and runs the server, naming the main thread after the embeddor name so its log
     * output and thread dumps carry it.
     */
    public static void main(String[] args) 
    {
        try {
            Server server = new Server(args);            
            Thread.currentThread().setName(server.getName());
            
            server.execute();
        } catch( Throwable t ) {
            // Any startup failure is shown to the user, after which the process exits with status
            // 1; -help, answered the same way, with 0.
            JDialog d = new DefaultExceptionDialog((JFrame)null,t);
            d.show( );
            System.exit(java.util.Arrays.asList(args).contains("-help") ? 0 : 1);
        }
    }


    /**
     * Exports the command-line values as system properties first, then resets the kernel fields
     * and creates the shared connector.
     */
    public Server(String[] args) throws ApplicationException
    {
        super(args);
        exportCommandLineArguments();

        m_handler = null;
        m_kernel = null;
        m_productDescriptor = null;

        m_deploymentURL = null;

        m_localConnector = new SwingConnector();
    }


    /**
     * For each declared argument that takes a value and is present, sets one prefixed system
     * property. Several values are joined with single spaces, and an argument given without a
     * value yields an empty string.
     */
    protected void exportCommandLineArguments() throws ApplicationException 
    {
        ArgumentProcessor processor = getArgumentProcessor();
        Argument[] configData = processor.getArguments();

        for( int i = 0; i < configData.length; i++ )
            if( configData[i].getAcceptsValue() ) {
                String key = configData[i].getName();
                if( processor.hasArgument(key) ) {                    
                    String value = processor.hasArgumentValue(key) ? convertListToString(processor.getArgumentValues(key)) : "";
                    System.setProperty(CMD_LINE_PROP_PREFIX + key, value);
                }
            }
    }


    /**
     * Appends each item's toString followed by a space, and the final trim removes the last
     * separator; for example [a, b] gives "a b", and an empty list gives an empty string.
     */
    private String convertListToString(List l) {
        Iterator i = l.iterator();
        StringBuffer result = new StringBuffer();
        while( i.hasNext() ) {
            result.append(i.next().toString());
            result.append(" ");
        }
        return result.toString().trim();
    }


    /**
     * Declares the five command-line arguments: help, deploymentURL, embeddorName, kernelName and
     * nohook.
     */
    protected Argument[] getArguments() 
    {
		return new Argument[] {
			new Argument("help", false),
            new Argument("deploymentURL", false, true, true),
            new Argument("embeddorName", false, 1, 1, 
                "The name that will be assigned to the embeddor in JNDI and JMX.", "CSF"
            ),
            new Argument("kernelName", false, 1, 1,
                "The name that will be assigned to the kernel in JNDI and JMX.", "kernel"
            ),
			new Argument("nohook", false)
		};
	}


    /**
     * Falls back from the embeddorName argument to the default.embeddorName resource and then to
     * CSF.
     */
    public String getName() 
    {
        ArgumentProcessor processor = getArgumentProcessor();
        String name = processor.getArgumentValue("embeddorName");

        if( name == null )
            name = ResourceManager.getString(getResourceBundleBaseName(), "default.embeddorName", "CSF");

        return name;
    }


    /**
     * Falls back from the kernelName argument to the default.kernelName resource and then to
     * kernel; createKernel names every new kernel with it.
     */
    public String getKernelName() 
    {
        ArgumentProcessor processor = getArgumentProcessor();
        String name = processor.getArgumentValue("kernelName");

        if( name == null )
            name = ResourceManager.getString(getResourceBundleBaseName(), "default.kernelName", "kernel");

        return name;
    }


    protected String getRequiredVersion()
    {
        return "1.3";
    }


    /**
     * Reports running whatever state the hosted kernel is actually in.
     */
    public State getState()
    {
        return States.STATE_RUNNING;
    }


    /**
     * The class name serves as the base name for every resource lookup here, including defaults,
     * messages, the persisted deployment URL and the layout choice.
     */
    public String getResourceBundleBaseName() 
    {
        return CLASS;
    }


    /**
     * Builds the eleven global actions in a fixed order; the start and stop actions are also
     * stored in fields.
     */
    protected Action[] createGlobalActions() 
    {
        Action[] actions = new Action[11];
        actions[0] = new ViewAction(this, "log");
        actions[1] = new ViewAction(this, "config");
        actions[2] = new ViewAction(this, "jndi");
        actions[3] = new ViewAction(this, "jmx");
        actions[4] = new ViewAction(this, "deployment");
        actions[5] = new ViewAction(this, "html");
        actions[6] = new ViewAction(this, "url", false);
        actions[7] = new LayoutAction(this);
        actions[8] = new DeployAction(this);
        actions[9] = m_startAction = new StartAction(this);
        actions[10] = m_stopAction = new StopAction(this);
        return actions;
    }


    /**
     * m_channel is set only after super.execute and createDeploymentURL logs through it, so those
     * steps must keep this order; the URL must also be resolved before startKernel hands it to the
     * new kernel.
     */
    public void execute() throws ApplicationException 
    {
        ArgumentProcessor processor = getArgumentProcessor();

		// Unless the nohook argument is present, a hook stops the kernel when the JVM exits.
		if( !processor.hasArgument("nohook") )
			Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

		m_handler = new LogHandlerImpl();
		LogHandlerFactory.setHandler(m_handler);
        
		// The writer gets a format for each of the $DEFAULT$, $FLOW$ and $AUDIT$ keys; any
		// LogException while setting it up aborts startup as an ApplicationException.
		try {
		    DefaultLogWriter writer = new DefaultLogWriter();
		    writer.registerMessageFormat("$DEFAULT$", new BundleLogMessageFormat());
		    writer.registerMessageFormat("$FLOW$", new FlowLogMessageFormat());
            writer.registerMessageFormat("$AUDIT$", new AuditLogMessageFormat());
		    m_handler.registerWriter(writer);
		    m_handler.addWriter(writer.getName(), "");
		} 
        catch (LogException e) {
		    throw new ApplicationException(CLASS, 1, e);
		}

        super.execute();

        m_channel = m_handler.getChannel();
        m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 2);
        
        m_deploymentURL = createDeploymentURL(processor);
        
        startKernel();
    }


    /**
     * Resolution order is: the deploymentURL argument, then the default.deploymentURL resource
     * (which the URL dialog can update), then config/embeddor-deploy.xml under the
     * com.hp.product.home directory, then that file name in the working directory. The
     * working-directory fallback is used without checking that the file exists. Returns null and
     * logs an error if the final string is not a valid URL.
     */
    protected URL createDeploymentURL(ArgumentProcessor processor)
    {
        // Create it

        URL url = null;
        String tmpURL;

        if( processor.hasArgumentValue("deploymentURL") )
            tmpURL = processor.getArgumentValue("deploymentURL");
        else tmpURL = ResourceManager.getString(getResourceBundleBaseName(), "default.deploymentURL", null);

        try {
            if( tmpURL == null ) {

                // See if there is a default deployment in the product home

                String productHome = System.getProperty("com.hp.product.home");
                
                if( productHome != null ) {
                    File productHomeFile = new File(productHome);
                    if( productHomeFile.isDirectory() ) {
                        
                        File configDir = new File(productHomeFile, "config");
                        if( configDir.isDirectory() ) {
                        
                            File confFile = new File(configDir, DEFAULT_DEPLOYMENT_FILE);
                            if( confFile.isFile() ) {
                                // If the file path cannot be turned into a URL, tmpURL goes back
                                // to null so that the working-directory default below applies.
                                try {
                                    tmpURL = confFile.toURL().toString();
                                    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 3, tmpURL);
                                } 
                                catch( MalformedURLException e ) {
                                    tmpURL = null;
                                }
                            }
                        }
                    }
                }

                // Also reached when the product home property is unset, or when its config
                // directory or deployment file is missing.
                if( tmpURL == null ) {
                    tmpURL = URLUtils.getFileURL(System.getProperty("user.dir") + System.getProperty("file.separator") + DEFAULT_DEPLOYMENT_FILE);
                    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 3, tmpURL);
                }
            }
            else {
                // Is tmpURL a URL?
                
                try {
                    url = new URL(tmpURL);
                } 
                catch (MalformedURLException ex) {
                    // The value is not a URL, so it is tried as an existing file, first as given
                    // and then relative to user.dir.
                    File urlFile = new File(tmpURL);
                    if (urlFile.isFile()) {
                        tmpURL = urlFile.toURL().toExternalForm();
                    } else {
                        // See if it is a relative path.

                        urlFile = new File(System.getProperty("user.dir")
                                + System.getProperty("file.separator")
                                + tmpURL);
                        if (urlFile.isFile()) {
                            tmpURL = urlFile.toURL().toExternalForm();
                        } else {
                            // On windows a path starting with / will be relative to the root of
                            // the current drive.

                            String f = tmpURL;
                            // Neither file exists. /etc/x.xml, \x.xml, C:\x.xml and C:/x.xml count
                            // as absolute paths; a string without :/ such as conf/x.xml is
                            // prefixed with user.dir; anything else that contains :/ is left
                            // unchanged and parsed below.
                            if (f.indexOf('/') == 0
                                    || f.indexOf('\\') == 0
                                    || (f.indexOf(':') == 1 && (f.indexOf('/') == 2 || f.indexOf('\\') == 2))) {
                                // A full path 			
                                tmpURL = URLUtils.getFileURL(f);
                            } else if (f.indexOf(":/") == -1) {
                                // Assume it must be made fully qualified.
                                tmpURL = URLUtils.getFileURL(System.getProperty("user.dir")
                                        + System.getProperty("file.separator")
                                        + tmpURL);
                            }
                        }
                    }
                }
            }
            // Every branch ends here, including the case where the string already parsed above. A
            // string that is still not a URL leaves url null and is logged.
            url = new URL(tmpURL);
        } 
        catch (MalformedURLException ex) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 4, tmpURL);
        }

        return url;
    }


    /**
     * Called for each new top-level frame. Every frame becomes the connector's frame, and the
     * frame's name selects which view to set up; an unnamed frame only updates the connector.
     */
    protected void handleFrameCreated(JFrame frame)
    {        
        m_localConnector.setFrame(frame);

        String frameName = frame.getName();

        if( frameName != null ) {
            if( frameName.equals("mdimain") || frameName.equals("sdimain") ) {
                // Client property changes on the dummy component are applied to the main frame

                m_dummy = new JPanel();
                ClientPropertyChangeListener listener = new ClientPropertyChangeListener(frame, m_dummy);
                m_dummy.putClientProperty("$CHANGE_LISTENER$", listener);
                m_dummy.addPropertyChangeListener(listener);
            }
            else if( frameName.equals("log") )
                 handleLogBrowserCreated(frame, frame.getContentPane());
            else if( frameName.equals("config") )
                 handleConfigurationBrowserCreated(frame, frame.getContentPane());
            else if( frameName.equals("jndi") )
                 handleJNDIBrowserCreated(frame, frame.getContentPane());
            else if( frameName.equals("jmx") )
                 handleJMXBrowserCreated(frame, frame.getContentPane());
            else if( frameName.equals("deployment") )
                handleDeploymentWindowCreated(frame, frame.getContentPane());
        }
    }


    /**
     * Same name dispatch as handleFrameCreated, applied to internal frames, without the main-frame
     * and connector handling.
     */
    protected void handleInternalFrameCreated(JInternalFrame frame)
    { 
        String frameName = frame.getName();
        
        if( frameName != null ) {
            if( frameName.equals("log") )
                 handleLogBrowserCreated(frame, frame.getContentPane());
            else if( frameName.equals("config") )
                 handleConfigurationBrowserCreated(frame, frame.getContentPane());
            else if( frameName.equals("jndi") )
                 handleJNDIBrowserCreated(frame, frame.getContentPane());
            else if( frameName.equals("jmx") )
                 handleJMXBrowserCreated(frame, frame.getContentPane());
            else if( frameName.equals("deployment") )
                handleDeploymentWindowCreated(frame, frame.getContentPane());
        } 
    }


	/**
	 * Gives the contained LogBrowser two text areas built from the same logarea resource; any
	 * failure is logged rather than thrown.
	 */
	protected void handleLogBrowserCreated(Container window, Container logBrowserContainer)
	{
		try {
			LogBrowser logBrowser = (LogBrowser) SwingUtils.findChild(logBrowserContainer, LogBrowser.class);
			JTextArea textArea = (JTextArea) SwingResourceManager.createComponent(getResourceBundleBaseName(), "logarea", getActionManager());
            JTextArea rawArea = (JTextArea) SwingResourceManager.createComponent(getResourceBundleBaseName(), "logarea", getActionManager());
			logBrowser.initialize(textArea, rawArea);
		} catch (Throwable t) {
			m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
		}
	}


	/**
	 * Adds the current deployment URL to the configuration browser; startKernel adds it again to
	 * an already open browser after each start.
	 */
	protected void handleConfigurationBrowserCreated(Container window, Container configurationBrowserContainer)
	{
		try {
			ConfigurationBrowser configurationBrowser = (ConfigurationBrowser)
				SwingUtils.findChild(configurationBrowserContainer, ConfigurationBrowser.class);
            configurationBrowser.addURL(m_deploymentURL);
		} catch (Throwable t) {
			m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
		}
	}


    /**
     * Points the JNDI browser at the current kernel's service registry; if there is no kernel, the
     * resulting exception is only logged.
     */
    protected void handleJNDIBrowserCreated(Container window, Container jndiBrowserContainer)
	{
        try {
		    JNDIBrowser jndiBrowser = (JNDIBrowser) 
                SwingUtils.findChild(jndiBrowserContainer, JNDIBrowser.class);
			jndiBrowser.setContext(m_kernel.getServiceRegistry());
		    jndiBrowser.initialize();
		} catch (Throwable t) {
			m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
		}
	}


    /**
     * Connects the JMX panel to the shared connector. Runtime exceptions are rethrown to the
     * caller, while other throwables are dropped without being logged.
     */
    protected void handleJMXBrowserCreated(Container window, Container registryContainer)
    {
        try {
            MainPanel mbeanPanel = (MainPanel)
                SwingUtils.findChild(registryContainer, MainPanel.class);
            mbeanPanel.setMBeanServer(m_localConnector);
            mbeanPanel.refresh();
        } catch (Throwable t) {
            if( t instanceof RuntimeException )
                throw (RuntimeException) t;
        }
    }


    /**
     * Initializes the deployment window from this class's resources and connects it to the shared
     * connector; failures are logged.
     */
    protected void handleDeploymentWindowCreated(Container window, Container deploymentWindowContainer)
    {
        try {
            DeploymentWindow deploymentWindow = (DeploymentWindow) SwingUtils.findChild(deploymentWindowContainer, DeploymentWindow.class);
            deploymentWindow.initialize(getResourceBundleBaseName());
            deploymentWindow.setMBeanServer(m_localConnector);
        } catch (Throwable t) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
        }
    }


    /**
     * Only the dialog named url is set up; other dialogs are ignored.
     */
    protected void handleDialogCreated(JDialog dialog)
    {
        String dialogName = dialog.getName();
        if( dialogName.equals("url") )
            handleURLDialogCreated(dialog, dialog.getContentPane());
    }


    /**
     * Seeds the URL chooser, if the dialog contains one, with the current deployment URL and the
     * last directory.
     */
    protected void handleURLDialogCreated(Container window, Container dialogContainer)
    {
        URLChooser urlChooser = (URLChooser) SwingUtils.findChild(dialogContainer, URLChooser.class);
        if( urlChooser != null ) {
            urlChooser.setURL(m_deploymentURL);
            urlChooser.setDirectory(m_deploymentDirectory);
        }
    }


    protected void handleWindowCreated(JWindow window)
    {
        // Do nothing
    }


    /**
     * Closing the main frame destroys the kernel. The log, config and jmx frames release their
     * views, and jndi and deployment frames need no cleanup.
     */
    protected void handleFrameDestroyed(JFrame frame)
    {
        String frameName = frame.getName();

        if( frameName != null ) {
            if( frameName.equals("mdimain") || frameName.equals("sdimain") )
                destroyKernel();
            else if( frameName.equals("log") )
                 handleLogBrowserDestroyed(frame, frame.getContentPane());
            else if( frameName.equals("config") )
                 handleConfigurationBrowserDestroyed(frame, frame.getContentPane());
            else if( frameName.equals("jmx") )
                 handleJMXBrowserDestroyed(frame, frame.getContentPane());
        }
    }


    /**
     * Internal frames release only the log and jmx views.
     */
    protected void handleInternalFrameDestroyed(JInternalFrame frame)
    {
        String frameName = frame.getName();
        
        if( frameName != null ) {
            if( frameName.equals("log") )
                 handleLogBrowserDestroyed(frame, frame.getContentPane());
            else if( frameName.equals("jmx") )
                 handleJMXBrowserDestroyed(frame, frame.getContentPane());
        } 
    }


	/**
	 * Lets the log browser release its resources; failures are logged.
	 */
	protected void handleLogBrowserDestroyed(Container frame, Container logBrowserContainer)
	{
		try {
			LogBrowser logBrowser = (LogBrowser) SwingUtils.findChild(logBrowserContainer, LogBrowser.class);
			logBrowser.destroy();
		} catch (Throwable t) {
			m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
		}
	}


	protected void handleConfigurationBrowserDestroyed(Container frame, Container configurationBrowserContainer)
	{

	}


    /**
     * Releases the JMX panel. Unlike the creation callback, this one logs failures.
     */
    protected void handleJMXBrowserDestroyed(Container frame, Container registryContainer)
    {
        try {
            MainPanel mbeanPanel = (MainPanel)
                SwingUtils.findChild(registryContainer, MainPanel.class);
            mbeanPanel.destroy();
        } catch (Throwable t) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
        }
    }


    protected void handleDialogDestroyed(JDialog dialog)
    {
        String dialogName = dialog.getName();
        if( dialogName.equals("url") )
            handleURLDialogDestroyed(dialog, dialog.getContentPane());
    }


    /**
     * Reads the user's choice back. A non-null URL that differs from the current one replaces the
     * deployment URL and is stored as default.deploymentURL; the next createKernel uses it. The
     * directory is copied every time, even when it is null.
     */
    protected void handleURLDialogDestroyed(Container window, Container dialogContainer)
    {
        URLChooser urlChooser = (URLChooser) SwingUtils.findChild(dialogContainer, URLChooser.class);
        if( urlChooser != null ) {
            URL url = urlChooser.getURL();
            if( url != null && !url.equals(m_deploymentURL) ) {
                m_deploymentURL = url;
                MutableResourceManager.setString(getResourceBundleBaseName(), "default.deploymentURL", m_deploymentURL.toString());
            }
            m_deploymentDirectory = urlChooser.getDirectory();
        }
    }


    protected void handleWindowDestroyed(JWindow window)
    {
        // Do nothing
    }


    /**
     * Forwards each kernel state change to both actions, then posts a status event with the
     * message stored under state plus the state code, so code X uses key state.X. A state with no
     * such message posts nothing.
     */
    public void stateChanged(StateEvent event)
    {
        m_startAction.stateChanged(event);
        m_stopAction.stateChanged(event);
        
        State state = event.getNewState();
        String stateMessageCode = "state." + state.getCode();
        String stateMessage = ResourceManager.getString(getResourceBundleBaseName(), stateMessageCode);
        if( stateMessage != null )
        ApplicationEventDispatcher.sharedInstance().dispatchApplicationEvent(new ApplicationEvent(this, 1L, 1, stateMessage));
    }


    /**
     * Creates the descriptor from the about.csf resources on the first call and reuses it
     * afterwards.
     */
    public ProductDescriptor getProductDescriptor()        
    {
        if( m_productDescriptor == null )
            m_productDescriptor = new ProductDescriptorSupport(getResourceBundleBaseName(), "about.csf");
        return m_productDescriptor;
    }

    
    public Kernel getKernel()        
    {
        return m_kernel;
    }


    /**
     * Destroys any current kernel, then instantiates the class named by default.kernelImpl through
     * its no-argument constructor and hands it this embeddor, the kernel name, the log handler and
     * the deployment URL. Registering this object as a listener drives the actions and status
     * messages. Any failure, including one from the hook, calls destroyKernel again and is
     * rethrown as an ApplicationException.
     */
    public final void createKernel() throws ApplicationException
    {
        String kernelImpl = ResourceManager.getString(getResourceBundleBaseName(), "default.kernelImpl", "com.hp.mwlabs.csf.KernelImpl");

        try {
            destroyKernel();

            m_kernel = (Kernel) Class.forName(kernelImpl).newInstance();

            m_kernel.setEmbeddor(this);
            m_kernel.setName(getKernelName());
            m_kernel.setLogHandler(m_handler);            
            m_kernel.setDeploymentURL(m_deploymentURL);
            m_kernel.addStateListener(this);

			try {
				handleKernelCreated();
			} catch (Throwable t) {
				m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
				throw t;
			}
        } catch (Throwable t) {
            destroyKernel();
            throw new ApplicationException(CLASS, 5, t);
        }
    }


    /**
     * Acts only on a kernel in the created state: it initializes the kernel, then points the
     * shared connector at the kernel's agent. Failures, including one from the hook, destroy the
     * kernel and are not rethrown; startKernel's ready check then decides whether to continue.
     */
    public final void initializeKernel()
    {
		try {
            if( m_kernel != null && m_kernel.getState().equals(States.STATE_CREATED) ) {
                m_kernel.initializeKernel();
                m_localConnector.setMBeanServer(m_kernel.getAgent());   

				try {
					handleKernelInitialized();
				} catch (Throwable t) {
					m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
					throw t;
				}
		    }
		} catch (Throwable t) {
			destroyKernel();
		}
    }


    /**
     * Runs create and initialize, and starts the kernel only if it reached the ready state.
     * createKernel's ApplicationException is caught below like any other failure, and every
     * failure inside ends in destroyKernel.
     */
    public final void startKernel()
    {
        try {
            // Create the kernel
            createKernel();
            // Initialize the kernel
            initializeKernel();
                       
            if( m_kernel != null && m_kernel.getState().equals(States.STATE_READY) ) {                    
                m_kernel.startKernel();

				try {
					handleKernelStarted();
				} catch (Throwable t) {
					m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
					throw t;
				}

                // Views that were already open before this start are re-pointed at the new kernel,
                // because their creation callbacks ran against the previous kernel or against
                // none.
                MainPanel mbeanPanel = getJMXBrowser();
                if( mbeanPanel != null ) {
                    try {
                        mbeanPanel.setMBeanServer(m_localConnector);
                        mbeanPanel.refresh();
                    } catch (Throwable t) {}
                }
                JNDIBrowser jndiBrowser = getJNDIBrowser();
                if (jndiBrowser != null) {
                    jndiBrowser.setContext(m_kernel.getServiceRegistry());
					jndiBrowser.refresh();
                }
                ConfigurationBrowser configurationBrowser = getConfigurationBrowser();
                if( configurationBrowser != null ) {
                    configurationBrowser.addURL(m_deploymentURL);
                }

                // For example, a deployment URL of file:/app/embeddor-deploy.xml gives the title
                // [file:/app/embeddor-deploy.xml].
                String title;

                if( m_deploymentURL != null )
                    title = "[" + m_deploymentURL + "]";
                else title = "[<default>]";

                // Needs a main frame to have been created; otherwise the exception reaches the
                // catch below and the kernel is destroyed.
                m_dummy.putClientProperty("$TITLE$", title);
            }
        } catch (Throwable t) {
            destroyKernel();
        }
    }


    /**
     * Detaches the JMX panel from the connector before the kernel goes away, then stops a running
     * kernel and destroys it. destroyKernel also runs when the kernel was not running, but a
     * failure in the stop or the hook skips it and is dropped silently.
     */
    public final void stopKernel()
    {
        MainPanel mbeanPanel = getJMXBrowser();
        if( mbeanPanel != null ) {
            try {
                mbeanPanel.setMBeanServer(null);
                mbeanPanel.refresh();
            } catch (Throwable t) {
            }
        }
        try {
            if( m_kernel != null && m_kernel.getState().equals(States.STATE_RUNNING) ) {
                m_kernel.stopKernel();

				try {
					handleKernelStopped();
				} catch (Throwable t) {
					m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
					throw t;
				}
			}

            destroyKernel();
        } catch (Throwable t1) {
        }
	}


    /**
     * Detaches the connector first; with no kernel, that is all this does. The listener is removed
     * only after kernel.destroyKernel returns, so state events fired during destruction still
     * reach stateChanged. Any failure from the kernel or the hook is swallowed.
     */
    public final void destroyKernel()
    {
        m_localConnector.setMBeanServer(null);

		try {
            // StartAction drops m_kernel on the destroyed event, so the kernel is kept here.
            Kernel kernel = m_kernel;
            if( kernel != null ) {
                kernel.destroyKernel();
                kernel.removeStateListener(this);

                try {
					handleKernelDestroyed();
				} catch (Throwable t) {
					m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
					throw t;
				}
            }
        } catch (Throwable t) {
            // Drop the kernel if destroying it failed
            m_kernel = null;
        }
    }


    /**
     * Hooks called after each lifecycle step, empty here. An exception from a hook is logged and
     * treated as a failure of that step.
     */
    protected void handleKernelCreated() throws Exception
    {

    }


	protected void handleKernelInitialized() throws Exception
    {

	}


    protected void handleKernelStarted() throws Exception
    {

    }


    protected void handleKernelStopped() throws Exception
    {

    }


    protected void handleKernelDestroyed() throws Exception
    {

    }


	/**
	 * These three lookups find the component of the given class under the named view; startKernel
	 * and stopKernel treat a null result as that view not being open.
	 */
	protected ConfigurationBrowser getConfigurationBrowser()
	{
		return (ConfigurationBrowser) getClientOf("config", ConfigurationBrowser.class);
	}
    
	
    protected MainPanel getJMXBrowser()
	{
		return (MainPanel) getClientOf("jmx", MainPanel.class);
	}
    
	
    protected JNDIBrowser getJNDIBrowser()
	{
		return (JNDIBrowser) getClientOf("jndi", JNDIBrowser.class);
	}
    
	
    /**
     * Performs the shutdown sequence on its own thread so that ShutdownHook can bound the wait.
     * The listener is removed first, so the stop and destroy update neither the actions nor the
     * status.
     */
    public static class ShutdownThread extends Thread
    {
        // Attributes

        private final Server server;


        public ShutdownThread(Server server)
        {
            this.server = server;
            setName("Shutdown");
        }

        
        public void run()
        {
            if( server.m_kernel != null ) {
                server.m_kernel.removeStateListener(server);
				server.stopKernel();
				server.destroyKernel();
			}
		}
	}
    
	
    /**
     * Waits for ShutdownThread for up to com.hp.shutdown.wait milliseconds; an unparsable, zero or
     * negative value gives 30000.
     */
    public static class ShutdownHook extends Thread
    {
        // Attributes

        private final Server server;

        
        public ShutdownHook(Server server)
        {
            super("ShutdownHook");
			this.server = server;
        }

        
        public void run()
		{
			// The start time is taken before the thread starts, so the limit covers the whole
			// shutdown.
			long millis = System.currentTimeMillis();
			long wait;

			try {
				String waitString = java.lang.System.getProperty("com.hp.shutdown.wait", "30000");
				wait = Long.parseLong(waitString);
				if( wait <= 0L )
					wait = 30000L;
			} catch (Throwable t) {
				wait = 30000L;
			}

			Thread shutdownThread = new ShutdownThread(server);
			shutdownThread.start();

			try {
				shutdownThread.join(wait);
			} catch (InterruptedException ie) { }

			// The hook halts with status 1 only when the full wait has elapsed, i.e. the shutdown
			// thread was still running or the join was interrupted late; a timely shutdown returns
			// normally and lets the JVM finish its own exit.
			if (System.currentTimeMillis() >= millis + wait) {
				// System.exit would block for ever inside a running shutdown hook.
				Runtime.getRuntime().halt(1);
			}
		}
    }


    /**
     * Starts disabled and is enabled only while the last reported state is running; stopping runs
     * on a new thread, so the event thread returns at once.
     */
    public static class StopAction extends AbstractAction implements StateListener, Runnable
    {
        // Attributes

        private final Server server;

        
        public StopAction(Server server)
        {
            super("stop.server");
            this.server = server;
            setEnabled(false);
        }


        public void actionPerformed(ActionEvent event) 
        {
            new Thread(this).start();
        }


        public void stateChanged(StateEvent event)
        {
            setEnabled(event.getNewState().equals(States.STATE_RUNNING));
        }


        public void run()
        {
            server.stopKernel();
        }
    }
    

    /**
     * Starts disabled and is enabled only after the kernel reports the destroyed state; like
     * StopAction, it starts the kernel on a new thread.
     */
    public static class StartAction extends AbstractAction implements StateListener, Runnable
    {
        // Attributes

        private final Server server;

        
        public StartAction(Server server)
        {
            super("start.server");
            this.server = server;
            setEnabled(false);
        }


        public void actionPerformed(ActionEvent event) 
        {
            new Thread(this).start();
        }


        public void stateChanged(StateEvent event)
        {
            boolean enable = event.getNewState().equals(States.STATE_DESTROYED);
            if( enable ) 
                // Needed in order to be able to start the kernel again once stopped
                server.m_kernel = null;

            setEnabled(enable);
        }


        public void run()
        {
            server.startKernel();
        }
    }


    /**
     * Lets the user pick a file, starting in the last URL-dialog directory, guesses its MIME type,
     * and opens the deploy dialog with its TargetSelector set to the shared connector, the file
     * and that type. Cancelling the chooser does nothing.
     */
    public static class DeployAction extends AbstractAction
    {
        // Attributes

        private final Server server;

        
        public DeployAction(Server server)
        {
            super("deploy");

            this.server = server;
        }


        public void actionPerformed(ActionEvent event) 
        {
            JFileChooser fc = new JFileChooser(server.m_deploymentDirectory);
            
            if( fc.showOpenDialog(server.getPrimaryFrame()) == JFileChooser.APPROVE_OPTION ) {
                File file = fc.getSelectedFile();
                String mimeType = MimeTypeUtils.guessMimeType(file);

                JDialog dialog = server.createDialog("deploy", server.getPrimaryFrame());

                TargetSelector selector = (TargetSelector) SwingUtils.findChild(dialog.getContentPane(), TargetSelector.class);
                selector.setMBeanServer(server.m_localConnector);
                selector.setFile(file);
                selector.setMimeType(mimeType);
                
                dialog.show();
            }
        }
    }


    /**
     * Offers MDI and SDI with the current layout listed first and preselected. With
     * application.frames set to sdimain,log, or any value other than mdimain, the list is SDI,
     * MDI. Only a different choice is saved, as mdimain or sdimain,log, and it is followed by a
     * confirmation message.
     */
    public static class LayoutAction extends AbstractAction
    {
        // Attributes

        private final Server server;

        
        public LayoutAction(Server server)
        {
            super("layout");
            this.server = server;
        }


        public void actionPerformed(ActionEvent event) 
        {
            String message = ResourceManager.getString(server.getResourceBundleBaseName(), "string.layout.message");
            String title = ResourceManager.getString(server.getResourceBundleBaseName(), "string.layout.title");
            String[] possibilities;
            if( ResourceManager.getString(server.getResourceBundleBaseName(), "application.frames", "mdimain").equals("mdimain") ) 
                possibilities = new String[] { "MDI", "SDI" };
            else possibilities = new String[] { "SDI", "MDI" };
            String s = (String) JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, null, possibilities, possibilities[0]);
            if( s != null && !s.equals(possibilities[0]) ) { 
                if( s.equals("MDI" ) )
                    MutableResourceManager.setString(server.getResourceBundleBaseName(), "application.frames", "mdimain"); 
                else MutableResourceManager.setString(server.getResourceBundleBaseName(), "application.frames", "sdimain,log"); 


                message = ResourceManager.getString(server.getResourceBundleBaseName(), "string.confirm.message");
                title = ResourceManager.getString(server.getResourceBundleBaseName(), "string.confirm.title");
                JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

}
