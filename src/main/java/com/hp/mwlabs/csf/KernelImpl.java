package com.hp.mwlabs.csf;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.lang.OS;
import com.hp.mw.common.lang.ProductInfo;
import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.lang.VM;
import com.hp.mw.common.util.Executable;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogHandlerFactory;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.MutableLogHandler;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationListener;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.Embeddor;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.ServiceKernel;
import com.hp.mw.csf.ServiceRuntimeException;
import com.hp.mw.csf.States;
import com.hp.mwlabs.common.lang.StringUtils;
import com.hp.mwlabs.common.naming.event.GenericEventDirContext;
import com.hp.mwlabs.common.util.PeriodicExecutor;
import com.hp.mwlabs.common.util.logging.LogHandlerImpl;

import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.naming.event.EventDirContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KernelImpl 
	extends StateSupport 
	implements Kernel, ConfigurationListener, Executable
{
	// Constants ---------------------------------------------------------------
	protected static final String CLASS	= KernelImpl.class.getName ();
	
	// Members =================================================================
	private LogChannel	m_channel;
	private Embeddor	m_embeddor;
	private String		m_kernelName;
	private URL			m_deploymentURL;
	private DeploymentDescriptorImpl	m_deploymentDescriptor;
	private Configuration	m_deploymentConfiguration;
	private SafeServiceKernel		m_safeServiceKernel;
	private SafeManagerKernel		m_safeManagerKernel;
	private MutableLogHandler		m_logHandler;
	private ManagerAnchor			m_agentAnchor;
	private ManagerAnchor			m_configurationAnchor;
	private ManagerAnchor			m_packageAnchor;
	private ManagerAnchor			m_logAnchor;
	private ManagerAnchor			m_dependencyAnchor;
	private ManagerAnchor			m_accessAnchor;
	private EventDirContext			m_serviceRegistry;
	private EventDirContext			m_serviceManagerRegistry;
	private ServiceManager			m_kernelManager;
	private ProductDescriptor		m_kernelProductDescriptor;
	private PeriodicExecutor		m_messageThread;
	
    public KernelImpl ()
    {
    	super (States.STATE_VOID);
    	setState (States.STATE_CREATING);
    	
    	m_channel = null;
    	m_embeddor = null;
    	m_deploymentURL = null;
    	m_serviceRegistry = null;
    	m_serviceManagerRegistry = null;
    	m_logHandler = null;
    	m_agentAnchor = null;
    	m_accessAnchor = null;
    	m_configurationAnchor = null;
    	m_packageAnchor = null;
    	m_logAnchor = null;
    	m_dependencyAnchor = null;    	
    	m_kernelManager = null;
    	m_kernelProductDescriptor = null;
		m_safeServiceKernel = null;
		m_safeManagerKernel = null;
		m_messageThread = null;
		
		setState (States.STATE_CREATED);
    } // KernelImpl
    
    // Kernel Implementation -------------------------------------------------
	public void setName (String kernelName)
	{
		// Name, embeddor and deployment URL may only be set while the kernel is CREATED, before
		// initializeKernel.
		if (!isCreated ())
			throw new LocalizedIllegalStateException (CLASS,
				12,
				getName (), getState ());
			
		// A null name is rejected; an empty one is accepted.
		if (kernelName == null)
			throw new ServiceRuntimeException (CLASS,
					18,
					kernelName);
				
  		m_kernelName = kernelName;
   		setSource (kernelName);
	} // setName
	
	public String getName ()
	{
		return m_kernelName;
	} // getName
	
	public void setEmbeddor (Embeddor embeddor)
	{
		if (!isCreated ())
			throw new LocalizedIllegalStateException (CLASS,
				10,
				getName (), getState ());
				
				
		// name can't be empty or contain a colon
		String name = embeddor.getName ();
		// embeddor must not be null, since its name is read before any check.
		if (!StringUtils.isEmpty (name) && (name.indexOf (':') == -1))
			m_embeddor = embeddor;
		else
			throw new LocalizedIllegalArgumentException (CLASS,
					19,
					name);
	} // setEmbeddor
	
	public Embeddor getEmbeddor ()
	{
		return m_embeddor;
	} // getEmbeddor
	
	public void setDeploymentURL (URL deploymentURL)
	{
		if (!isCreated ())
			throw new LocalizedIllegalStateException (CLASS,
				14,
				deploymentURL);

		m_deploymentURL = deploymentURL;
	} // setDeploymentURL
	
	public URL getDeploymentURL ()
	{
		return m_deploymentURL;
	} // getDeploymentURL
	
	public Configuration getDeploymentConfiguration ()
	{
		return 	m_deploymentConfiguration;
	} // getDeploymentConfiguration
	
	/**
	 * The listener is removed and re-added because its polling period is fixed when it is added;
	 * the new value is then stored in the deployment document.
	 */
	public synchronized void setDeploymentReloadFrequency (int seconds)
	{
		// remove the existing listener
		getConfigurationManager ().removeConfigurationListener (this,
			m_deploymentURL, null);
		
		// and add a new one with the new timeout value
		getConfigurationManager ().addConfigurationListener (this,
			m_deploymentURL, null, seconds);
			
		m_deploymentConfiguration = getConfigurationManager ().modifyConfiguration (
			m_deploymentURL,
			new ConfigurationModifier ()
			{
				public boolean modifyConfiguration (Configuration config)
					throws ConfigurationException
				{
					// get the document
					Document document = config.getDocument ();
					Element element = document.getDocumentElement ();
					// An empty document gets a "Kernel" root so the attribute has somewhere to
					// live.
					if (element == null)
						{
						element = document.createElement ("Kernel");
						document.appendChild (element);
						} // if
					element.setAttribute ("deploymentReloadFrequency", Integer.toString (seconds));
					return (true);
				} // modifyConfiguration
			});
	} // setDeploymentReloadFrequency
	
	/**
	 * Falls back to the resource default, or 10 seconds, when the attribute is missing, not an
	 * integer, or the document cannot be read.
	 */
	public synchronized int getDeploymentReloadFrequency ()
	{
		Integer value = null;
		try
			{
			// get the document element
  			Element element = m_deploymentConfiguration.getDocumentElement ();
			if (element != null)
				value = StringUtils.parseInteger (element.getAttribute (
					"deploymentReloadFrequency"), null);
			} // try
		catch (ConfigurationException ce)
			{
			value = null;
			} // catch
		
		// check for default value from the resource file
		if (value == null)
			value = new Integer (ResourceManager.getInteger (CLASS,
				"default.deploymentReloadFrequency", 10));

		return (value.intValue ());
	} // getDeploymentReloadFrequency
	
	
	/**
	 * Returns the ServiceKernel of this Kernel.
	 * @return The ServiceKernel.
	 */
	public ServiceKernel getServiceKernel ()
	{
		return (m_safeServiceKernel);
	} // getServiceKernel
	
	public ServiceManagerKernel getManagerKernel ()
	{
		return (m_safeManagerKernel);
	} // getManagerKernel

    /**
     * Returns the Agent associated with this Kernel.
     * @return The Agent for the kernel.
     */
    public MBeanServer getAgent ()
    {
    	// get the public interface for the agent
    	return ((MBeanServer) m_agentAnchor.getManager ().getPublicManager ());
    } // getAgent
    
	/**
	 * Returns the Naming Context of the ServiceRegistry where all Services
	 * bound in this Kernel will reside.
	 * @return The Kernels Service registry.
	 */
	public EventDirContext getServiceRegistry ()
	{
		return (m_serviceRegistry);
	} // getServiceRegistry
	
	/**
	 * Returns the Naming Context of the ServiceManagerRegistry where all
	 * Service Managers bound in this Kernel will reside.
	 * @return The Kernels Service Manager Registry.
	 */
	public EventDirContext getManagerRegistry ()
	{
		return (m_serviceManagerRegistry);
	} // getManagerRegistry
	
	/**
	 * Returns the Configuration Manager for this Kernel.
	 * @return The Kernels Configuration Manager.
	 */
	public ConfigurationManager getConfigurationManager ()
	{
    	// get the configuration manager from the configuration anchor
		return (ConfigurationManager)(m_configurationAnchor.getManager ());
	} // getConfigurationManager
	
	public void setLogHandler (MutableLogHandler logHandler)
	{
		m_logHandler = logHandler;
	} // setLogHandler
	
	public MutableLogHandler getLogHandler ()
	{
		return (m_logHandler);
	} // getLogHandler
	
	/**
	 * Returns the PackageManager for this Kernel.
	 * @return The Kernels Package Manager.
	 */
	public PackageManager getPackageManager ()
	{
		return ((PackageManager) m_packageAnchor.getManager ());
	} // getPackageManager
	
	public ClassLoader getClassLoader ()
	{
		return ((ClassLoader) m_packageAnchor.getManager ());
	} // getClassLoader
	
	/**
	 * Returns the DependencyManager for this Kernel.
	 * @return The Kernels Dependency Manager.
	 */
	public DependencyManager getDependencyManager ()
	{
		return ((DependencyManager) m_dependencyAnchor.getManager ());
	} // getDependencyManager
	
	/**
	 * Returns the AccessManager for this Kernel.
	 * @return The Kernels Acccess Manager.
	 */
	public AccessManager getAccessManager ()
	{
		// get the public interface for the access manager
		final AccessManagerImpl accessManager =
			(AccessManagerImpl)m_accessAnchor.getManager ();            
		return ((AccessManager)accessManager.getPublicManager ());
	} // getAccessManager
	
	/**
	 * Returns the ProductDescriptor describing this Kernel.
	 * @return ProductDescriptor for this Kernel.
	 */
	public ProductDescriptor getProductDescriptor ()
	{
		// Built lazily on first use and then reused.
		if (m_kernelProductDescriptor == null)		
			m_kernelProductDescriptor = new ProductDescriptorSupport (
				KernelImpl.CLASS, "kernel.info");
			
		return m_kernelProductDescriptor;
	} // getProductDescriptor
	
	// Internal methods ------------------------------------------------------
	private void pushKernelThreadContext ()
	{
		// set the context so that the logger
		// will see the correct channel name		
		ThreadContextManager.pushContextLayer (this);
		ThreadContextManager.setContextProperty (
				"com.hp.mw.csf.service.name", getName ());
		ThreadContextManager.setContextProperty (
				"com.hp.mw.common.util.logging.channel.name",
				getName ());		
	} // pushKernelThreadContext
	
	private void popKernelThreadContext ()
	{
		// remove the context from the thread context manager		
		ThreadContextManager.popContextLayer (this);		
	} // popKernelThreadContext
            	
	public synchronized void initializeKernel ()
		throws ServiceException
	{
		if (!isCreated ())
			throw new ServiceException (
				CLASS,
				202,
				getName ());

		try
			{
			// add the context to the thread context manager
			pushKernelThreadContext ();
							
			// A handler given through setLogHandler is kept; only without one is a default created
			// and installed globally in LogHandlerFactory.
			if (m_logHandler == null)
				{
				m_logHandler = new LogHandlerImpl ();
				LogHandlerFactory.setHandler (m_logHandler);
				} // if

			// get the LogChannel
			m_channel = m_logHandler.getChannel (getName ());
				
			// dump the important platform and vm information
			logPlatformInfo (LogConstants.LOG_LEVEL_STATUS);
			
		   	// dump the product and component information
			logProductInfo (LogConstants.LOG_LEVEL_STATUS);
			
			// log the kernel's name
			m_channel.log (LogConstants.LOG_LEVEL_INFO, CLASS,
				13, getName ());

			// log the deployment URL
			m_channel.log (LogConstants.LOG_LEVEL_INFO, CLASS, 
				15, getDeploymentURL ());
				
			// log the initialization
			m_channel.log (LogConstants.LOG_LEVEL_STATUS, CLASS, 
				201, getName ());
			setState (States.STATE_INITIALIZING);    

			m_safeServiceKernel = new SafeServiceKernel (this);
			m_safeManagerKernel = new SafeManagerKernel (this);		

			// We need a starting class loader
			ClassLoader classLoader =
				Thread.currentThread ().getContextClassLoader ();
			if (classLoader == null)
				classLoader = getClass ().getClassLoader ();

			// create the configuration manager
			m_configurationAnchor = new ManagerAnchor (this,
				new ConfigurationManagerImpl (),
				null,
				null,
				null);
				
			// initialize the configuration manager
			m_configurationAnchor.initialize ();
			
			// get a clone of the deployment configuration
			m_deploymentConfiguration = getConfigurationManager ().cloneConfiguration (m_deploymentURL);

	    	// read the document
	    	m_deploymentConfiguration.getDocument ();
                                       
			/* ---- AGENT SECTION HERE -------------------------------------------- */
			// create a new agent using the configuration loaded above
	        m_agentAnchor = new ManagerAnchor (this,
	        	new AgentImpl (),
				m_deploymentConfiguration,
				"Agent",
				"agent-manager-config.xml");
				
			// initialize the agent
			m_agentAnchor.initialize ();
			/* ------------------------------------------------------------------- */
			
			
			/* ---- LOGGING SECTION HERE ------------------------------------------ */
	    	// create and initialize the logging manager
	        m_logAnchor = new ManagerAnchor (this,
	        	new LogManagerImpl (),
				m_deploymentConfiguration,
				"LogManager",
				"log-manager-config.xml");
				
			// initialize the logging manager
			m_logAnchor.initialize ();
			/* -------------------------------------------------------------------- */

			/* ---- ACCESS SECTION HERE -------------------------------------------- */
	    	// create and initialize the access manager
	        m_accessAnchor = new ManagerAnchor (this,
	        	new AccessManagerImpl (),
				m_deploymentConfiguration,
				"AccessManager",
				"access-manager-config.xml");
				
			// initialize the access manager
			m_accessAnchor.initialize ();
			/* --------------------------------------------------------------------- */
				
			/* ---- DEPENDENCY SECTION HERE --------------------------------------- */
	    	// create and initialize the dependency manager
	        m_dependencyAnchor = new ManagerAnchor (this,
	        	new DependencyManagerImpl (),
				m_deploymentConfiguration,
				"DependecyManager",
				null);
				
			// initialize the manager
			m_dependencyAnchor.initialize ();
			/* --------------------------------------------------------------------- */

			/* ---- PACKAGE SECTION HERE ------------------------------------------ */
	    	// create and initialize the package manager
	        m_packageAnchor = new ManagerAnchor (this,
	        	new PackageManagerImpl (classLoader),
				null,
				null,
				null);
				
			// initialize the package manager
			m_packageAnchor.initialize ();
			/* --------------------------------------------------------------------- */
			
			// create the base naming context
			m_serviceRegistry = new GenericEventDirContext (m_embeddor.getName (), null);
			// Both registries are rooted at the embeddor's name, which setEmbeddor requires to be
			// non-empty and free of colons.
			m_serviceManagerRegistry = new GenericEventDirContext (m_embeddor.getName (), null);
			
			// create a deployment description for this kernel	    	
	    	// create a descriptor for the RootPartitionManager
	    	m_deploymentDescriptor = new DeploymentDescriptorImpl (
		    	m_deploymentConfiguration.getDocument ());
	    	m_deploymentDescriptor.setName (getName ());
			
			// use the deployment descriptor to create the kernel manager
	    	m_kernelManager = new RootPartitionManagerImpl (this);
	    	m_kernelManager.create (m_deploymentDescriptor);
	    	
			// initialize the manager
			m_kernelManager.initialize ();
			
			// get the manager kernel, it will have the binding in it
			m_kernelManager = (ServiceManager)
				m_serviceManagerRegistry.lookup (getName ());
											
			// add a configuration listener for this deployment configuration
			getConfigurationManager ().addConfigurationListener (this,
				m_deploymentURL,
				null,
				getDeploymentReloadFrequency ());
				
			// create the message thread
			m_messageThread = new PeriodicExecutor ();		
			m_messageThread.setExecutable (this);
			m_messageThread.setIsThreadDaemon (true);
			m_messageThread.setThreadName (getName () + "-message");
			m_messageThread.setThreadPriority (Thread.MIN_PRIORITY);
			// The frequency is in seconds and the executor takes milliseconds: the default 30
			// gives 30000.
			m_messageThread.setExecuteFrequency (getMessageFrequency () * 1000);						
						
			// log the service as ready
			setState (States.STATE_READY); 			
			m_channel.log (LogConstants.LOG_LEVEL_STATUS, CLASS, 
				203, getName ());
			} // try
		catch (ServiceException se)
			{
			// the state and cleanup will happen on the destroy
			// log the failure for manual inspection
			setState (States.STATE_FAILED);
			// If the failure happened before the channel was obtained, m_channel is still null
			// here.
			m_channel.log (LogConstants.LOG_LEVEL_CRITICAL, se);
			throw (se);
			} //catch
		catch (Throwable t)
			{
			// the state and cleanup will happen on the destroy
			// log the failure for manual inspection
			setState (States.STATE_FAILED);
			m_channel.log (LogConstants.LOG_LEVEL_CRITICAL, t);
			throw new ServiceException (
				CLASS,
				17,
				t, getName ());
			} // catch
		finally
			{
			// remove the context from the thread context manager
			popKernelThreadContext ();				
			} // finally
	} // initializeKernel

	public synchronized void startKernel ()
		throws ServiceException
	{
		if (!isReady ())
			throw new ServiceException (
				CLASS,
				302,
				getName (), getState ());
			
		try
			{
			// add the context to the thread context manager
			pushKernelThreadContext ();
							
			// log the start
			m_channel.log (LogConstants.LOG_LEVEL_STATUS, CLASS,
				301,
				getName ());
			setState (States.STATE_STARTING);
	    	
	    	// start the root partition manager
	    	m_kernelManager.startService ();
			
			// start the message thread
			m_messageThread.start ();

			// update the state
			setState (States.STATE_RUNNING);
			
			// log the service as running
			m_channel.log (LogConstants.LOG_LEVEL_STATUS, CLASS, 
				303, getName ());
			} // try
		catch (ServiceException se)
			{
			// the kernel is not running; the destroy cleans up
			setState (States.STATE_FAILED);
			throw (se);
			} // catch
		finally
			{
			// remove the context from the thread context manager
			popKernelThreadContext ();
			} // finally
	} // startKernel

	public synchronized void stopKernel ()
		throws ServiceException
	{
		if (isStopping () || isDestroying () || isDestroyed ())
			return;

		// Reached when not stopping, destroying or destroyed yet not running, e.g. ready or
		// failed; only a running kernel can be stopped.
		if (!isRunning ())
			throw new ServiceException (CLASS,
				404,
				getState ());
		
		try
			{
			// add the context to the thread context manager
			pushKernelThreadContext ();
			
			// log the stop
			m_channel.log (LogConstants.LOG_LEVEL_STATUS, CLASS,
				401,
				getName ());
			setState (States.STATE_STOPPING);
			
			// stop the message thread
			m_messageThread.stop ();
			
	    	// stop the root partition manager
	    	m_kernelManager.stopService ();

			// update the state
			setState (States.STATE_READY);
			
			// log the service as stopped
			m_channel.log (LogConstants.LOG_LEVEL_STATUS, CLASS, 
				403, getName ());
			} // try
		catch (ServiceException se)
			{
			// services may still run; the destroy cleans up
			setState (States.STATE_FAILED);
			throw (se);
			} // catch
		finally
			{
			// remove the context from the thread context manager
			popKernelThreadContext ();
			} // finally
	} // stopKernel

	public synchronized void destroyKernel ()
		throws ServiceException
	{
		if (isDestroying () || isDestroyed ())
			return;
			
		if (isRunning ())
			stopKernel ();
		
		// stopKernel has already run for a running kernel, so only READY or FAILED may go on; a
		// kernel still CREATED, for example, is refused here.
		if (!(isReady () || isFailed ()))		
			throw new ServiceException (
				CLASS,
				16,
				getName (), getState ());
		try
			{
			// log the destroy
			m_channel.log (LogConstants.LOG_LEVEL_STATUS, CLASS,
				601, getName ());
			// Managers are torn down roughly in reverse of initializeKernel: message thread,
			// package, dependency, logging, kernel manager, access, agent, then configuration
			// last, because getConfigurationManager is still needed to drop the listener.
			setState (States.STATE_DESTROYING);
			
			// stop the message thread
			if (m_messageThread != null)
				{
				m_messageThread.stop ();
				m_messageThread = null;
				} // if
			
			// destroy the package manager
			if (m_packageAnchor != null)
				{
				m_packageAnchor.destroy ();
				m_packageAnchor = null;
				} // if
				
			// destroy the dependency manager
			if (m_dependencyAnchor != null)
				{
				m_dependencyAnchor.destroy ();
				m_dependencyAnchor = null;
				} // if

			// destroy the logging manager			
			if (m_logAnchor != null)
				{
				m_logAnchor.destroy ();
				m_logAnchor = null;
				} // if

			// destroy the kernel manager			
			if (m_kernelManager != null)
				{
				m_kernelManager.destroy ();
				m_kernelManager = null;
				} // if

			// destroy the access manager			
			if (m_accessAnchor != null)
				{
				m_accessAnchor.destroy ();
				m_accessAnchor = null;
				} // if

			// destroy the agent			
			if (m_agentAnchor != null)
				{
				m_agentAnchor.destroy ();
				m_agentAnchor = null;
				} // if
				
			// destroy the configuration manager			
			if (m_configurationAnchor != null)
				{
				// remove the configuration listener for the deployment
				final ConfigurationManager cm = getConfigurationManager ();
				// Passing null for the URL removes this listener from every configuration, not
				// only the deployment one.
				if (cm != null)
					cm.removeConfigurationListener (this, 
						null, null);
				
				// destroy the configuration manager		
				m_configurationAnchor.destroy ();
				m_configurationAnchor = null;
				} // if

			// destroy the service registry
			if (m_serviceRegistry != null)				
				{
				m_serviceRegistry.close ();
				m_serviceRegistry = null;
				} // if
				
			// destroy the service manager registry
			if (m_serviceManagerRegistry != null)
				{
				m_serviceManagerRegistry.close ();
				m_serviceManagerRegistry = null;
				} // if
			} // try
		catch (Throwable t)
			{
			m_channel.log (LogConstants.LOG_LEVEL_WARNING, CLASS, 
				604,
				getName ());
			m_channel.log (LogConstants.LOG_LEVEL_WARNING, t);
			throw new ServiceException (CLASS,
				604, t,
				getName ());
			} // catch
		finally
			{
			// set the state to destroyed
			setState (States.STATE_DESTROYED);
			m_channel.log (LogConstants.LOG_LEVEL_STATUS, CLASS,
				603, getName ());

			// clean up any state listeners
			removeStateListeners ();
			} // finally
	} // destroyKernel

	// implements com.hp.mw.csf.ConfigurationListener
	public synchronized void configurationModified (final Configuration config,
		final Object message)
	{
		try
			{
			// if the deployment configuration is more recent and has an
			// updated set of services that need to be redeployed
			if (config.getTimestamp () > m_deploymentConfiguration.getTimestamp ())
				{
				// o.k. reload is needed, so log it
				m_channel.log (LogConstants.LOG_LEVEL_INFO, CLASS,
					160,
					getName ());				
			
				// update our reference to the configuration
				m_deploymentConfiguration = config;
				
				// need to read the kernel properties
				DeploymentDescriptorImpl descriptor =
					new DeploymentDescriptorImpl (
						config.getDocument ());
				descriptor.setName (getName ());
				
				// The descriptor is replaced before the reload runs, so a reload that throws
				// leaves the new descriptor in place and the error is only logged.
				m_deploymentDescriptor = descriptor;				
				
				// reload the deployment
				m_kernelManager.reload (m_deploymentDescriptor);
				} // if
			} // try
		catch (ServiceException se)
			{
			// ServiceException is logged, not rethrown, because this runs as a listener callback
			// and during install or uninstall after the configuration has already been written.
			m_channel.log (LogConstants.LOG_LEVEL_ERROR, se);
			} // catch
	} // configurationModified
	
	/**
	 * Logs the platform information
	 */
	private void logPlatformInfo (LogLevel level)
	{
		m_channel.log (level, CLASS,
			110);
		m_channel.log (level, CLASS, 
			111,
			OS.getName ());
		m_channel.log (level, CLASS,
			112,
			OS.getVersion ());
		m_channel.log (level, CLASS,
			113,			
			OS.getArchitecture ());
			             
		m_channel.log (level, CLASS,
			120);
		m_channel.log (level, CLASS,
			121,			
			VM.getName ());
		m_channel.log (level, CLASS,
			122,			
			VM.getVersion ());
		m_channel.log (level, CLASS,
			123,			
			VM.getSpecificationName ());
		m_channel.log (level, CLASS,
			124,			
			VM.getSpecificationVersion ());
		m_channel.log (level, CLASS,
			125,			
			VM.getVendor ());
		m_channel.log (level, CLASS,
			126,			
			VM.getInfo ());
		m_channel.log (level, CLASS,
			127,			
			VM.getCompiler ());
		m_channel.log (level, CLASS,
			128,			
			VM.getExtensionDirectories ());
		m_channel.log (level, CLASS,
			129,			
			VM.getExtensionArchives ());
		m_channel.log (level, CLASS,
			130,			
			VM.getClassPath ());
	} // logPlatformInfo
	
	private void logProductInfo (LogLevel level)
	{
		ProductInfo info = getProductDescriptor ();
		if (info != null)
			{
			String product = info.getProductName ();
			Integer major = new Integer (info.getMajorVersion ());
			Integer minor = new Integer (info.getMinorVersion ());
			Integer patch = new Integer (info.getPatchVersion ());
			String buildType = info.getBuildType ();
			// A build type is shown as " (type)"; without one nothing is appended.
			if (buildType != null)
				buildType = " (" + buildType + ')';
			else
				buildType = "";
			
			Integer build = new Integer (info.getBuildNumber ());
			Date buildDate = new Date (info.getBuildDate ());
			String copyright = info.getCopyright ();
			
			m_channel.log (level, CLASS, 140,			
				product, major, minor, patch, buildType, build, buildDate, copyright);			
			} // if
			
		// m_embeddor must be set before initializeKernel, or this throws.
		info = m_embeddor.getProductDescriptor ();
		if (info != null)
			{
			String product = info.getProductName ();
			Integer major = new Integer (info.getMajorVersion ());
			Integer minor = new Integer (info.getMinorVersion ());
			Integer patch = new Integer (info.getPatchVersion ());
			String buildType = info.getBuildType ();
			if (buildType != null)
				buildType = " (" + buildType + ')';
			else
				buildType = "";
			
			Integer build = new Integer (info.getBuildNumber ());
			Date buildDate = new Date (info.getBuildDate ());
			String copyright = info.getCopyright ();
			
			m_channel.log (level, CLASS, 141,			
				product, major, minor, patch, buildType, build, buildDate, copyright);			
			} // if
	} // logProductInfo

	// ServiceKernel Implementation ------------------------------------------
	public synchronized void installServices (final Document document)
		throws ServiceException
	{
		// The handler merges the document into the stored deployment configuration; errors are
		// collected on the handler and rethrown after the write.
		KernelDeployHandler handler = new KernelDeployHandler (document); 
			
		// modify the configuration
		Configuration config = getConfigurationManager ().modifyConfiguration (
			getDeploymentURL (), handler);
	
		// fire the exception if one was generated
		if (handler.getException () != null)
			throw (handler.getException ());
		
		// send a message if the any success occurred
		if (handler.getModified ())
			configurationModified (config, null);
	} // installServices

	public synchronized void installService (final String name,
		final String jarURL,
		final String descriptorURL,    	
		final String configurationURL,
		final Integer reload,
		final String className,
		final String interfaces,    	
		final String repositories,
		final String exports,
		final String imports)
		throws ServiceException
	{
		// create a new descriptor based on the information provided
	   	DeploymentDescriptorImpl descriptor = new DeploymentDescriptorImpl ();
	   	descriptor.setName (name);
	   	
	   	// process the class name
	   	if (!StringUtils.isEmpty (className))
		   	descriptor.setImplementation (className);
	   	
	   	// set the locations of the jar and the description resource data  
	   	if (!StringUtils.isEmpty (jarURL))
		   	descriptor.setArchiveURL (jarURL);
	   	
	   	if (!StringUtils.isEmpty (descriptorURL))
		   	descriptor.setDescriptorURL (descriptorURL);
	   		
	   	// set the URL of the configuration to use    	
	   	if (!StringUtils.isEmpty (configurationURL))
		   	descriptor.setConfiguration (configurationURL, null, reload);
	   
	   	// see if the interfaces have been set
	   	if (!StringUtils.isEmpty (interfaces))
	   		{
	   		// Lists are split on commas or semicolons. Each interface, export or import entry is
	   		// "left@right", split at the "@", e.g. "a@b" gives "a" and "b".
	   		StringTokenizer interfaceList = new StringTokenizer (interfaces, ",;", false);
	   		
	   		while (interfaceList.hasMoreElements ())
	   			{
	   			String service = interfaceList.nextToken ();   				
	   				   				
	   			descriptor.addInterface (
	   				StringUtils.parseLeft (service, "@", false),
	   				StringUtils.parseRight (service, "@", true));
	   			} // while
	   		} // if

	   	// see if the repositories have been set
	   	if (!StringUtils.isEmpty (repositories))
	   		{
	   		StringTokenizer repositoryList = new StringTokenizer (repositories, ",;", false);
	   		
	   		while (repositoryList.hasMoreElements ())
	   			{
	   			String repository = repositoryList.nextToken ();

		   		descriptor.addArchive (repository, null, null);
	   			} // while
	   		} // if
	   		    	
	   	// see if the exports on this partition have been set
	   	if (!StringUtils.isEmpty (exports))
	   		{
	   		StringTokenizer exportList = new StringTokenizer (exports, ",;", false);
	   		
	   		while (exportList.hasMoreElements ())
	   			{
	   			String export = exportList.nextToken ();
	   			
	   			descriptor.addExport (
	   				StringUtils.parseLeft (export, "@", false),
	   				StringUtils.parseRight (export, "@", true));
	   			} // while
	   		} // if
	   		
	   	// see if the imports on this partition have been set
	   	if (!StringUtils.isEmpty (imports))
	   		{
	   		StringTokenizer importList = new StringTokenizer (imports, ",;", false);
	   		
	   		while (importList.hasMoreElements ())
	   			{
	   			String importReference = importList.nextToken ();
	   			
	   			descriptor.addImport (
	   				StringUtils.parseLeft (importReference, "@", false),
	   				StringUtils.parseRight (importReference, "@", true));
	   			} // while
	   		} // if
	   	
	   	try
		   	{
		   	// at this point I can install the config
		   	Document config = DomUtils.newDocument ("Deploy");
    		config.getDocumentElement ().appendChild (
    			DeploymentDescriptorImpl.createElement (config, descriptor));
    		
		   	installServices (config);
			} // try
		catch (ServiceException se)
			{
			// ServiceException passes through unchanged; anything else is wrapped with the service
			// name.
			throw (se);
			} // catch
		catch (Throwable t)
			{
			throw new ServiceException (CLASS,
				902,
				t,
				name);
			} // catch
	} // installService
	
	public synchronized void uninstallServices (final Document document)
		throws ServiceException
	{
		KernelUndeployHandler handler = new KernelUndeployHandler (document); 
			
		// modify the configuration
		Configuration config = getConfigurationManager ().modifyConfiguration (
			getDeploymentURL (), handler);
	
		// fire the exception if one was generated
		if (handler.getException () != null)
			throw (handler.getException ());
			
		// send a message if the any success occurred
		if (handler.getModified ())
			configurationModified (config, null);
	} // uninstallServices

	public synchronized void uninstallService (final String name)
		throws ServiceException
	{
		try
			{    	
			// build the undeploy document for the service
			Document config = DomUtils.newDocument ("Undeploy");
			Node kernel = config.getDocumentElement ();
			
			Element e = config.createElement ("Service");
			e.setAttribute ("name", name);
			kernel.appendChild (e);
			
			uninstallServices (config);
			} // try
		catch (ServiceException se)
			{
			throw (se);
			} // catch
		catch (Throwable t)
			{
			throw new ServiceException (CLASS,
				913,
				t,
				name);
			} // catch
	} // uninstallService

	// Kernel Message Broadcaster Support ------------------------------------	
	public synchronized int getMessageFrequency ()
	{
		// Same fallback rules as getDeploymentReloadFrequency, with a default of 30 seconds.
		Integer value = null;
		try
			{
			// get the document element
  			Element element = m_deploymentConfiguration.getDocumentElement ();
			if (element != null)
				value = StringUtils.parseInteger (element.getAttribute (
					"messageFrequency"), null);
			} // try
		catch (ConfigurationException ce)
			{
			value = null;
			} // catch
		
		// check for default value from the resource file
		if (value == null)
			value = new Integer (ResourceManager.getInteger (CLASS,
				"default.messageFrequency", 30));
		
		return (value.intValue ());
	} // getMessageFrequency
	
	public synchronized void setMessageFrequency (final int seconds)
	{
		int value = seconds;
		// Zero or negative values become 0 for the running executor, but the attribute stores the
		// raw seconds, so -5 is written as "-5" and read back by getMessageFrequency as -5.
		if (seconds <= 0)
			value = 0;
			
		// Before initializeKernel the thread does not exist; only the configuration is updated
		// then.
		if (m_messageThread != null)
			m_messageThread.setExecuteFrequency (value * 1000);
			
		m_deploymentConfiguration = getConfigurationManager ().modifyConfiguration (
			m_deploymentURL,
			new ConfigurationModifier ()
			{
				public boolean modifyConfiguration (Configuration config)
					throws ConfigurationException
				{
					// get the document
					Document document = config.getDocument ();
					Element element = document.getDocumentElement ();
					if (element == null)
						{
						element = document.createElement ("Kernel");
						document.appendChild (element);
						} // if
					element.setAttribute ("messageFrequency", Integer.toString (seconds));
					return (true);
				} // modifyConfiguration
			});	
	} // setMessageFrequency
	
	
	/**
	 * A new package manager replaces the field without destroying the old one; an initialization
	 * error reaches the caller.
	 */
	public void reset ()
		throws ServiceException
	{
		// We need a starting class loader
		ClassLoader classLoader =
			Thread.currentThread ().getContextClassLoader ();
		if (classLoader == null)
			classLoader = getClass ().getClassLoader ();
			
    	// create the package manager
        m_packageAnchor = new ManagerAnchor (this,
        	new PackageManagerImpl (classLoader),
			null,
			null,
			null);
			
		try
			{
			// initialize the package manager
			m_packageAnchor.initialize ();
			} // try
		catch (ServiceException se)
			{
			throw (se);
			} // catch
	} // reset
	
	// implements com.hp.mw.common.util.Executable
	public void execute (final ExecutionContext context)
	{
		// Called by the message thread at each period; it only logs a heartbeat line with the
		// kernel's name.
		m_channel.log (LogConstants.LOG_LEVEL_INFO, CLASS, 
			800, getName ());
	} // execute
	
	// Object Overrides ------------------------------------------------------
	public String toString ()
	{
		return (new StringBuffer ().append (this.getClass ().getName ())
			.append ("[name=")
			.append (getName ())
			.append (", state=")
			.append (getState ())
			.append ("]")
			.toString ());
	} // toString
} // KernelImpl
