/*
 * Starts a kernel from the command line and tears it down again. main builds the server, names the
 * thread after the embeddor and calls execute, which adds a shutdown hook unless -nohook is given,
 * sets up logging, works out a deployment URL, and then creates, initializes and starts the kernel
 * in that order. Any failing step calls shutdown and rethrows as an ApplicationException with its
 * own message number. The server listens to kernel state events, and a destroyed event from its
 * own kernel runs shutdown on a helper thread with a bounded wait. m_kernel, m_logWriter and
 * m_channel are shared across these threads, and shutdown is synchronized.
 */
package com.hp.mwlabs.csf.embeddors.text;

import com.hp.mw.common.lang.AbstractApplication;
import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.net.URLUtils;
import com.hp.mw.common.util.Argument;
import com.hp.mw.common.util.ArgumentProcessor;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogHandlerFactory;
import com.hp.mw.common.util.logging.MutableLogHandler;
import com.hp.mw.csf.Embeddor;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.StateEvent;
import com.hp.mw.csf.StateListener;
import com.hp.mw.csf.States;
import com.hp.mwlabs.common.util.logging.LogHandlerImpl;
import com.hp.mwlabs.csf.DefaultLogWriter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class Server
    extends AbstractApplication
    implements Embeddor, StateListener
{
    /**
     * Used both as the resource bundle base name and as the source passed to log calls and
     * ApplicationException.
     */
    public static final String CLASS = Server.class.getName();
    /**
     * Looked for first in the config directory under the product home, then taken from user.dir
     * without checking.
     */
    public static final String DEFAULT_DEPLOYMENT_FILE = "embeddor-deploy.xml";
    /**
     * Each exported argument becomes a system property with this prefix; for example, -kernelName
     * k sets com.hp.cmdline.kernelName to k.
     */
    public static final String CMD_LINE_PROP_PREFIX = "com.hp.cmdline.";

    /**
     * Created in execute, installed through LogHandlerFactory and handed to the kernel in
     * createKernel.
     */
    private MutableLogHandler m_logHandler;
    /**
     * Set to null by shutdown, so a second shutdown skips destroying it again.
     */
    private DefaultLogWriter m_logWriter;
    /**
     * Stays null until execute has registered the writer; createDeploymentURL and the error paths
     * log through it.
     */
    private LogChannel m_channel;
    /**
     * Null whenever no kernel exists; destroyKernel always clears it, even when destroying throws.
     */
    private Kernel m_kernel;
    /**
     * Built lazily on first use by getProductDescriptor.
     */
    private ProductDescriptor m_productDescriptor;
    /**
     * Must be set before createKernel runs, because createKernel passes it to the new kernel.
     */
    private URL m_deploymentURL;


    //-------------------------------------------------------------------------
    public static void main(String[] args)
    {
        try
        {
            Server server = new Server(args);
            // The thread is named from getName, which means the base-class constructor must
            // already have parsed the arguments.
            Thread.currentThread().setName( server.getName() );
            server.execute();
        }
        catch(ApplicationException e)
        {
            // The root cause is printed only when present.
            System.err.println(e.getMessage());
            Throwable t = e.getRootCause();
            if( t != null )
            {
                System.err.println(t.getMessage());
            }
            // A failed start ends with status 1; -help, answered the same way, with 0.
            System.exit(java.util.Arrays.asList(args).contains("-help") ? 0 : 1);
        }
    }

    //-------------------------------------------------------------------------
    public Server(String[] args)
        throws com.hp.mw.common.lang.ApplicationException
    {
        super(args);
        // Runs in the constructor, so the exported properties exist before execute starts the
        // kernel.
        exportCommandLineArguments();

        m_kernel = null;
        m_productDescriptor = null;
        m_deploymentURL = null;
    }
    //-------------------------------------------------------------------------
    protected void exportCommandLineArguments()
    throws com.hp.mw.common.lang.ApplicationException
    {
        ArgumentProcessor argumentProcessor = this.getArgumentProcessor();
        if (argumentProcessor != null)
        {
            Argument[] arguments = argumentProcessor.getArguments();
            String argumentName = null;
            String argumentValue = null;
            for ( int i = 0; i < arguments.length; i++ )
            {
                // Arguments whose getAcceptsValue is false are never exported.
                if(arguments[i].getAcceptsValue())
                {
                    argumentName = arguments[i].getName();
                    // Only arguments actually given on the command line are exported; defaults are
                    // not turned into properties.
                    if(argumentProcessor.hasArgument(argumentName))
                    {
	                    if( argumentProcessor.hasArgumentValue(argumentName) )
	                    {
	                        // Several values are joined with single spaces; for example, values a
	                        // and b give the property "a b".
	                        argumentValue = convertListToString(argumentProcessor.getArgumentValues(argumentName));
	                        System.setProperty(CMD_LINE_PROP_PREFIX + argumentName, argumentValue);
	                    }
	                    else
	                    {
	                        // An argument given without a value still sets its property, to the
	                        // empty string.
	                        System.setProperty(CMD_LINE_PROP_PREFIX + argumentName, "");
	                    }
	                    argumentName = null;
	                    argumentValue = null;
                    }
                }
            }
        }
    }
    //-------------------------------------------------------------------------
    private String convertListToString(List values)
    {
        // Appends each value's toString and a space, then trims; an empty list gives "", and the
        // trim also strips outer whitespace from the first and last values.
        Iterator iterator = values.iterator();
        StringBuffer buffer = new StringBuffer();

        while (iterator.hasNext())
        {
            buffer.append(iterator.next().toString());
            buffer.append(" ");
        }

        return buffer.toString().trim();
    }
    //-------------------------------------------------------------------------
    protected Argument[] getArguments()
    {
        // Five options; embeddorName and kernelName carry description text and a default value.
        return new Argument[]
        {
            new Argument("help", false),
            new Argument("deploymentURL", false, true, true),
            new Argument("embeddorName", false, 1, 1, "The name that will be assigned to the embeddor in JNDI and JMX.", "HPAS"),
            new Argument("kernelName", false, 1, 1, "The name that will be assigned to the kernel in JNDI and JMX.", "appserv2"),
            new Argument("nohook", false)
        };
    }
    //-------------------------------------------------------------------------
    protected String getRequiredVersion()
    {
        return "1.3";
    }
    //-------------------------------------------------------------------------
    public String getName()
    {
        // A null from the processor falls back to the bundle key default.embeddorName, then to
        // "CSF".
        String value = this.getArgumentProcessor().getArgumentValue("embeddorName");
        if (value == null)
            value = ResourceManager.getString(getResourceBundleBaseName(), "default.embeddorName", "CSF");
        return(value);
    }
    //-------------------------------------------------------------------------
    public String getKernelName()
    {
        // A null from the processor falls back to the bundle key default.kernelName, then to
        // "kernel".
        String value = this.getArgumentProcessor().getArgumentValue("kernelName");
        if (value == null)
            value = ResourceManager.getString(getResourceBundleBaseName(), "default.kernelName", "kernel");
        return value;
    }
    //-------------------------------------------------------------------------
    public Kernel getKernel()
    {
        return m_kernel;
    }
    //-------------------------------------------------------------------------
    public String getResourceBundleBaseName()
    {
        // Keys such as default.kernelImpl are read from the bundle named after this class.
        return(Server.CLASS);
    }
    //-------------------------------------------------------------------------
    public ProductDescriptor getProductDescriptor()
    {
        // The lazy creation is not synchronized, so concurrent first calls may each build a
        // descriptor.
        if (m_productDescriptor == null)
            m_productDescriptor = new ProductDescriptorSupport(getResourceBundleBaseName(), "app.info");
        return m_productDescriptor;
    }
    //-------------------------------------------------------------------------
    public void execute()
    throws com.hp.mw.common.lang.ApplicationException
    {
        ArgumentProcessor argumentProcessor = getArgumentProcessor();
        // The hook is registered before anything else; if a later step throws, main's System.exit
        // runs it, and shutdown then finds little left to do.
        if(argumentProcessor.hasArgument("nohook") == false)
        {
            // Add the shutdown hook here
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        }

        // The handler is installed globally before any writer is registered with it.
        m_logHandler = new LogHandlerImpl();
        LogHandlerFactory.setHandler(m_logHandler);

        try
        {
            m_logWriter = new DefaultLogWriter();
            // Three message formats are registered on the writer under their tag names before the
            // writer is added to the handler.
            m_logWriter.registerMessageFormat( "$DEFAULT$", new com.hp.mwlabs.common.util.logging.BundleLogMessageFormat() );
            m_logWriter.registerMessageFormat( "$FLOW$", new com.hp.mwlabs.common.util.logging.FlowLogMessageFormat() );
            m_logWriter.registerMessageFormat( "$AUDIT$", new com.hp.mwlabs.security.auditing.AuditLogMessageFormat() );
            m_logHandler.registerWriter( m_logWriter );
            m_logHandler.addWriter(m_logWriter.getName(), "");
        }
        catch( com.hp.mw.common.util.logging.LogException e )
        {
            shutdown();
            throw new ApplicationException(CLASS, 1, e);
        }

        // The channel is taken only after the writer is registered, so messages logged through it
        // have a writer.
        m_channel = m_logHandler.getChannel();
        m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 2);

        // Must come after m_channel is set, because createDeploymentURL logs through it.
        m_deploymentURL = createDeploymentURL(argumentProcessor);
        if(m_deploymentURL != null)
        {
            try
            {
                // Each phase has its own try block, so the message number tells where startup
                // failed: 6 for create, 7 for initialize, 12 for start.
                createKernel();
            }
            catch(Throwable e)
            {
                shutdown();
                throw new ApplicationException(CLASS, 6, e);

            }

            try
            {
                initializeKernel();
            }
            catch(Throwable e)
            {
                shutdown();
                throw new ApplicationException(CLASS, 7, e, getKernelName());
            }

            try
            {
                startKernel();
            }
            catch(Throwable e)
            {
                shutdown();
                throw new ApplicationException(CLASS, 12, e, getKernelName());
            }
        }
        else
        {
            // A null URL only comes from a malformed final value, and it aborts startup with
            // message 5.
            shutdown();
            throw new ApplicationException(CLASS, 5);
        }
    }
    //-------------------------------------------------------------------------
    public final void createKernel()
    throws Throwable
    {
        // The implementation class is read from the bundle so it can be swapped; it must be a
        // Kernel with a public no-argument constructor.
        String kernelImplName = ResourceManager.getString(getResourceBundleBaseName(), "default.kernelImpl", "com.hp.mwlabs.csf.KernelImpl");

        // Any existing kernel is stopped and destroyed first, so calling this twice replaces the
        // kernel rather than leaking it.
        destroyKernel();
        m_kernel = (Kernel)Class.forName(kernelImplName).newInstance();
        m_kernel.setEmbeddor(this);
        m_kernel.setName(getKernelName());
        m_kernel.setLogHandler(m_logHandler);
        m_kernel.setDeploymentURL(m_deploymentURL);

        // Registered so that stateChanged sees this kernel's destroyed event.
        m_kernel.addStateListener(this);

        try
        {
            // A failing hook is logged and rethrown with the kernel still held in m_kernel, so
            // execute's shutdown then destroys it.
            handleKernelCreated();
        }
        catch(Throwable t)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
            throw t;
        }
    }
    //-------------------------------------------------------------------------
    public final void initializeKernel()
    throws Throwable
    {
        // Acts only on a kernel in the created state; with no kernel or any other state it returns
        // without doing anything.
        if( (m_kernel != null) && m_kernel.getState().equals(States.STATE_CREATED) )
        {
            m_kernel.initializeKernel();

            try
            {
                handleKernelInitialized();
            }
            catch( Throwable t )
            {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
                throw t;
            }
        }
    }
    //-------------------------------------------------------------------------
    public final void startKernel()
    throws Throwable
    {
        // Acts only on a kernel in the ready state; otherwise it returns without doing anything.
        if( (m_kernel != null) && m_kernel.getState().equals(States.STATE_READY) )
        {
            m_kernel.startKernel();

            try
            {
                handleKernelStarted();
            }
            catch(Throwable t)
            {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
                throw t;
            }
        }
    }
    //-------------------------------------------------------------------------
    public final void stopKernel()
    throws Throwable
    {
        // Acts only on a running kernel, which lets destroyKernel call it without checking the
        // state first.
        if( (m_kernel != null) && m_kernel.getState().equals(States.STATE_RUNNING) )
        {
            m_kernel.stopKernel();

            try
            {
                handleKernelStopped();
            }
            catch(Throwable t)
            {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
                throw t;
            }
        }
    }
    //-------------------------------------------------------------------------
    public final void destroyKernel()
    throws Throwable
    {
        try
        {
            // The shutdown thread that the destroyed event starts drops m_kernel, so the kernel is
            // kept here.
            Kernel kernel = m_kernel;
            if(kernel != null)
            {
                try
                {
                    // A failure to stop is swallowed so the kernel is still destroyed.
                    stopKernel();
                }
                catch(Throwable ex)
                {
                    // ignore
                }

                // The listener is removed only after destroying, so a destroyed event sent during
                // destroyKernel still reaches stateChanged.
                kernel.destroyKernel();
                kernel.removeStateListener(this);

                try
                {
                    handleKernelDestroyed();
                }
                catch(Throwable t)
                {
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
                    throw t;
                }
            }
        }
        finally
        {
            // Clearing the reference here means a failing destroy or hook still leaves the server
            // with no kernel.
            m_kernel = null;
        }
    }
    //-------------------------------------------------------------------------
    public void handleKernelCreated()
    throws Exception
    {
    }
    //-------------------------------------------------------------------------
	protected void handleKernelInitialized()
	throws Exception
	{

	}
	//-------------------------------------------------------------------------
	protected void handleKernelStarted()
	throws Exception
	{

	}
	//-------------------------------------------------------------------------
	protected void handleKernelStopped()
	throws Exception
	{

	}
	//-------------------------------------------------------------------------
	protected void handleKernelDestroyed()
	throws Exception
	{

	}
	//-------------------------------------------------------------------------
    protected URL createDeploymentURL(ArgumentProcessor argumentProcessor)
    {
        // Looks for a value in order: the deploymentURL argument, the bundle key
        // default.deploymentURL, the product home config file, then the file in user.dir.
        String value = null;
        URL result = null;

        if (argumentProcessor.hasArgumentValue("deploymentURL"))
        {
            value = argumentProcessor.getArgumentValue("deploymentURL");
        }
        else
        {
            value = ResourceManager.getString( getResourceBundleBaseName(), "default.deploymentURL", null );
        }

        try
        {
            if(value == null)
            {
                // With com.hp.product.home set to /opt/p, the file checked is
                // /opt/p/config/embeddor-deploy.xml, and it must exist.
                String productHome = System.getProperty("com.hp.product.home");
                if(productHome != null)
                {
                    File dir = new File(productHome);
                    if(dir.isDirectory())
                    {
                        dir = new File(dir, "config");
                        if(dir.isDirectory())
                        {
                            File file = new File(dir, DEFAULT_DEPLOYMENT_FILE);
                            if(file.isFile())
                            {
                                try
                                {
                                    value = file.toURL().toString();
                                    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 3, value);
                                }
                                catch(MalformedURLException e)
                                {
                                    // Clearing the value lets the user.dir default below take
                                    // over.
                                    value = null;
                                }
                            }
                        }
                    }
                }

                if(value == null)
                {
                    // This fallback never checks that the file exists, so the kernel can receive a
                    // URL to a missing file.
                    value = new StringBuffer().append(System.getProperty("user.dir")).append(System.getProperty("file.separator")).append(DEFAULT_DEPLOYMENT_FILE).toString();
                    value = URLUtils.getFileURL(value);
                    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 3, value);
                }
            }
            else
            {
                try
                {
                    // A value that already parses as a URL keeps its text; it is parsed again at
                    // the end.
                    result = new URL(value);
                }
                catch(MalformedURLException e)
                {
                    // A value that is not a URL is first tried as a path to an existing file.
                    File file = new File(value);
                    if(file.isFile())
                    {
                        value = file.toURL().toExternalForm();
                    }
                    else
                    {
                        // try user.dir
                        file = new File(new StringBuffer().append(System.getProperty("user.dir")).append(System.getProperty("file.separator")).append(value).toString());
                        // Next, the value is tried relative to user.dir, and that file must exist.
                        if(file.isFile())
                        {
                            value = file.toURL().toExternalForm();
                        }
                        else
                        {
                            // Absolute path shapes become file URLs even if the file is missing: a
                            // leading / or \, or a drive form such as C:\cfg\d.xml, where ':' is
                            // at index 1 and '\' at index 2.
                            if( (value.indexOf('/') == 0) ||
                                (value.indexOf('\\') == 0) ||
                                ((value.indexOf(':') == 1) && ((value.indexOf('/') == 2) || (value.indexOf('\\') == 2))) )
                            {
                                value = URLUtils.getFileURL(value);
                            }
                            else
                            {
                                // A relative path such as cfg/d.xml is joined onto user.dir; text
                                // containing ":/" is left as it is and may fail the final parse.
                                if(value.indexOf(":/") == -1)
                                {
                                    value = new StringBuffer().append(System.getProperty("user.dir")).append(System.getProperty("file.separator")).append(value).toString();
                                    value = URLUtils.getFileURL(value);
                                }
                            }
                        }
                    }
                }
            }

            // All branches end here, so a value that still is not a URL is logged as warning 4 and
            // the method returns null.
            result = new URL(value);
        }
        catch(MalformedURLException e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 4, value);
        }

        return result;
    }
    //-------------------------------------------------------------------------
    public void stateChanged(StateEvent event)
    {
        // The event source is compared with the kernel name, so events from other kernels are
        // ignored.
        if ((event != null) &&
            event.getSource().equals(getKernelName()) &&
            event.getNewState().equals(States.STATE_DESTROYED))
        {
            // Shutdown runs on a new thread, so the listener returns at once while the hook
            // applies its bounded wait.
            Thread thread = new ShutdownHook(this);
            thread.start();
        }
    }
    //-------------------------------------------------------------------------
    protected synchronized void shutdown()
    {
        // Being synchronized, calls from the hook and from event threads run one after another;
        // once m_kernel and m_logWriter are null, later calls do almost nothing.
        try
        {
            destroyKernel();
        }
        catch(Throwable ex)
        {
            // ignore
        }

        if(m_logWriter != null)
        {
            try
            {
                m_logWriter.destroy();
            }
            catch(Throwable t)
            {
                // A failure to destroy the writer is logged as message 10, and the writer
                // reference is dropped anyway.
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 10, t);
            }

            m_logWriter = null;
        }
    }
    //-------------------------------------------------------------------------
    public static class ShutdownHook extends Thread
    {
        private final Server server;

        public ShutdownHook(Server server)
        {
            this.server = server;
            setName("ShutdownHook");
        }

        public void run()
        {
            // The start time is taken before the delay is read, and the final check compares
            // elapsed time against it.
            long timeNow = System.currentTimeMillis();
            long shutdownHookDelay;

            try
            {
                // The wait is in milliseconds; "5000" gives 5 seconds, while "-1" or "0" fall back
                // to 30000.
                shutdownHookDelay = Long.parseLong(System.getProperty("com.hp.shutdown.wait", "30000"));
                shutdownHookDelay = (shutdownHookDelay > 0) ? shutdownHookDelay : 30000L;
            }
            catch(Throwable t)
            {
                // A non-numeric value such as "abc" makes parseLong throw, which gives the 30000
                // ms default.
                shutdownHookDelay = 30000L;
            }

            // Shutdown runs on its own thread so the hook can stop waiting if it hangs.
            Thread thread = new ShutdownThread(server);
            thread.start();
            try
            {
                // Waits for at most shutdownHookDelay milliseconds and returns early when the
                // shutdown thread ends.
                thread.join(shutdownHookDelay);
            }
            catch(InterruptedException e)
            {
                // ignore
            }

            // Halts with status 1 only when the full wait elapsed, meaning the shutdown thread was
            // still running or join was interrupted late. A normal shutdown that finishes in time
            // returns without forcing exit. System.exit would block for ever inside a running
            // shutdown hook, and would start the hooks again when run from stateChanged().
            if(System.currentTimeMillis() >= (timeNow + shutdownHookDelay))
            {
                Runtime.getRuntime().halt(1);
            }
        }
    }
    //-------------------------------------------------------------------------
    public static class ShutdownThread extends Thread
    {
        private final Server server;

        public ShutdownThread(Server server)
        {
            // The thread is named "Shutdown", next to the hook's "ShutdownHook".
            super("Shutdown");
            this.server = server;
        }

        public void run()
        {
            // Calls the synchronized shutdown, so it waits if another thread is already shutting
            // down.
            server.shutdown();
        }
    }
    //-------------------------------------------------------------------------
}
