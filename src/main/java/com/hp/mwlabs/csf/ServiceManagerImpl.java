package com.hp.mwlabs.csf;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.ClassUtils;
import com.hp.mw.common.util.ContextInvocationHandler;
import com.hp.mw.common.util.PolymorphicInvocationHandler;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.Agent;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationListener;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.Destroyable;
import com.hp.mw.csf.Initializable;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.Reconfigurable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceDescriptor;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.ServiceHandle;
import com.hp.mw.csf.ServiceKernel;
import com.hp.mw.csf.ServiceRuntimeException;
import com.hp.mw.csf.Startable;
import com.hp.mw.csf.State;
import com.hp.mw.csf.States;
import com.hp.mw.csf.Stoppable;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarException;

import javax.management.ObjectName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServiceManagerImpl extends StateSupport implements ServiceManager, ConfigurationListener {

  public static final String CLASS = ServiceManagerImpl.class.getName();
  
  /**
   * Logging channel used by this instance.
   * (Means that any extension of this class will log on the same channnel)
   */
  protected LogChannel m_channel = LogChannelFactory.getChannel();
    
  /**
   * The class loader snapshot thread context property name.  See {@link 
   * #getThreadContext} for details on thread context properties.
   * <p>
   * <dl>
   * <dt><b>Property Name:</b> <code>com.hp.mw.csf.service.class-loader-previous</code>
   * <dt><b>Property Type:</b> {@link ClassLoader}
   * <dt><b>Property control class(es):</b> {@link ServiceManagerImpl}
   * </dl>
   * <p>
   * @see #getThreadContext
   */
  private static final String PREVIOUS_CLASS_LOADER_THREAD_CONTEXT_PROPERTY_NAME =
   "com.hp.mw.csf.service.class-loader-previous";
  private String m_fullName;
  
  /**
   * Underlying service management kernel.
   */
  private ServiceManagerKernel m_kernel;

  /**
   * Parent service manager
   */
  private ServiceManager m_parent;

  /**
   * Failure reason, see {@link #getServiceFailure}.
   * (Used by {@link #getServiceFailure})
   */
  private Throwable m_serviceFailure;

  /**
   * Service implementation objet.
   */
  private Object m_serviceImpl;


  /**
   * Service proxy.
   * <br>
   * (Used by {@link #getService})
   */
  private Object m_serviceProxy;

  /**
   * Service handle.
   * <br>
   *
   */
  private ServiceHandleImpl m_serviceHandle;

  /**
   * Service product descriptor.
   * <br>
   * (Used by {@link #getProductName}, {@link #getProductVersion},
   *        {@link #getProductDescription} & {@link #getProductCopyright})
   */
  private ProductDescriptor m_serviceProductDescriptor;

  /**
   * Service manager registry.<br>
   * This is the registry for <i> "child" <i> service management
   * services.
   * <br>
   */
  private EventDirContext m_managerRegistry;

  /**
   * Service registry for <i>exposed</i> services. The
   * service registry is a <i>directory</i>. In this context services
   * include exposed manager, agent and service and allow lookup by interface
   * and other attributes.
   * <br>
   */
  private EventDirContext m_serviceRegistry;

  /**
   * Safe (i.e. access controlled) service registry facade.
   * <br>
   * (Used by {@link #getSafeServiceRegistry})
   */
  private EventDirContext m_safeServiceRegistry;

  /**
   * Service agent facade.
   * <br>
   * (Used by {@link #getAgent})
   */
  private SafeAgentImpl m_serviceAgent;

  /**
   * Service configuration manager facade.
   * <br>
   * (Used by {@link #getConfigurationManager})
   */
  private SafeConfigurationManagerImpl m_serviceConfigurationManager;

  /**
   * Deployment descriptor for this service.
   * <br>
   * (Used by {@link #getName}, {@link #getAttributes},
   *         {@link #getServiceImplementation}
   *         & {@link #createChildren})
   */
  private DeploymentDescriptor m_deployment;

  /**
   * Service descriptor for this service.
   * <br>
   * (Used by {@link #getServiceImplementation}, {@link #registerService},
   *        {@link #exportServicePackages} & {@link #importServicePackages})
   */
  private ServiceDescriptor m_serviceDescriptor;

  /**
   * Service class loader.
   * <br>
   * (Used by {@link #createServiceImplementation}, {@link #createServiceProxy},
   *        {@link #createServiceProductDescriptor}, {@link #createServiceThreadContext},
   *        & {@link #getClassLoader})
   * @see #getClassLoader
   */
  private ServiceClassLoader m_serviceClassLoader;

  /**
   * Service context.
   * <br>
   * (Used by {@link #getServiceContext})
   */
  private ServiceContext m_serviceContext;

  /**
   * Map of context service proxies,
   * indexed on implementation object.
   * <br>
   * (Used by {@link #getContextProxy})
   */
  private Map m_contextProxies;

  /**
   * The configuration associated with this service.
   */
  private Configuration m_configuration;

  /**
   * Service thread context.
   * <br>
   */
  private HashMap m_serviceThreadContext;

  //------------------------------------------------------------------------

  public ServiceManagerImpl(ServiceManagerKernel kernel, ServiceManager parentMgr)
  {
    m_kernel = kernel;
    m_parent = parentMgr;
  }
  
  /*
  * Whether the existing service can be reused for a new deployment
  * descriptor on reload. Currently never; a reload always destroys the
  * old service and creates a new one.
  */
  private boolean isCompatible(DeploymentDescriptor d) {
 
   return false;
  }

  
  /*
  *Implements ServiceManager
  */

  public void reload(DeploymentDescriptor d)
    throws ServiceException {
    // The running state is read before destroy(), because destroy() stops the service and the flag
    // decides whether the new one is started again.
    try {

      boolean isRunning = isRunning();

      // isCompatible always returns false, so every reload destroys the service and creates it
      // again from the new descriptor.
      if (!isCompatible(d)) {
        // the service is not compatible so tear down the old and
        // replace with the new
        destroy();
        // create, initialize and startService already record the failure and set the state to
        // failed before they throw; their ServiceException is passed on unchanged.
        create(d);
        initialize();
        if (isRunning) {
          startService();
        }
      }
    }
    catch (ServiceException e) {
      throw e;
    }
    catch (Throwable t) {
      // Any other failure, such as a runtime exception, is wrapped as error 1001.
      throw new ServiceException(CLASS, 1001, t, getFullName());
    }
  }

  

   
  /**
   * Creates the service.
   * We do the following:
   *   <li> change state to "creating"
   *   <li> create service class loader
   *   <li> create service thread context
   *   <li> create the service and product descriptors
   *   <li> register the service manager (managers go in registry)
   *   <li> export packages and register the MBean
   *   <li> create child services (recursive call to manager creator)
   *   <li> change state to "created"
   * If successful the service remains "created".
   * If failed the state becomes "failed".
   */
  public void create(DeploymentDescriptor deploymentDescriptor)
    throws ServiceException
  {
    try {
      
      /* the deployment descriptor is set here, before
       * anything tries using it.
       */
      m_deployment = deploymentDescriptor;

      /* apply the family i.e. /parent/../child naming
       */
      m_fullName = createFullName();
      /* tell the state machine (that we extend) it's full name.
      */
      setSource(m_fullName);

      setState(States.STATE_CREATING);

      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_CREATING_SERVICE", getFullName());

      // Weak keys let an implementation object and its cached context proxy be collected once
      // nothing else uses that object.
      m_contextProxies = new WeakHashMap();

      /* create per service artifacts.
       * note:
       * - ServiceContext must be created before ServiceAgent
       */
      m_serviceContext = new ServiceContextImpl(this);
      // The agent and configuration manager facades are given the service context, so it has to be
      // created before them.
      m_serviceAgent = new SafeAgentImpl(m_kernel.getAgent(), this);
      m_serviceConfigurationManager =
        new SafeConfigurationManagerImpl(m_kernel.getConfigurationManager(),
                                     m_serviceContext);

      /* create the ServiceClassLoader
       */
      m_serviceClassLoader = createServiceClassLoader();
      /* the service thread context is a bucket of thread context values that hold
       * ThreadContext(Manager) state for use by Threads we call into the
       * containerised service environment.
       */
      m_serviceThreadContext = createServiceThreadContext();

      /* get descriptors
       */
      m_serviceDescriptor = createServiceDescriptor();
      // Reads the implementation name, which can come from m_serviceDescriptor, so it must follow
      // createServiceDescriptor.
      m_serviceProductDescriptor = createServiceProductDescriptor();

      /* create the service handle
       */
      m_serviceHandle = new ServiceHandleImpl(this);

      /* register this service manager in the parent manager registry.
       */
      m_managerRegistry = registerManager();

      /* install class loading prerogatives before we create the service.
       */
      exportServicePackages();

      /* register as an MBean
       */
      registerMBean();

      /* create sub services
       */
      createChildren();

      // On success the service is left "created"; initialize() is a separate step.
      setState(States.STATE_CREATED);
      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_SERVICE_CREATED", getFullName());
    }
    catch (ServiceException e) {
      // Every failure is recorded for getServiceFailure and leaves the state "failed" before the
      // exception is thrown.
      m_serviceFailure = e;
      setState(States.STATE_FAILED);
      throw e;
    }
    catch (Exception e) {
      m_serviceFailure = e;
      setState(States.STATE_FAILED);
      throw new ServiceException(CLASS, 1000, e, getFullName());
    }
  }

  /**
   * Creates and insantiates the child services for this service.
   */
  private void createChildren()
    throws ServiceException
  {
    DeploymentDescriptor[] children = m_deployment.getChildren();

    // A null child array means no children; an empty one skips the loop.
    for (int idx = 0; children != null && idx < children.length; idx++) {
      DeploymentDescriptor desc = children[idx];
      String serviceName = desc.getName();
      String fullName;

      try {
        // The child's full name is composed against this manager's registry the same way
        // createFullName does it for the child.
        fullName = m_managerRegistry.composeName(serviceName, getFullName());
      }
      catch (NamingException e) {
        throw new ServiceException(CLASS, 1002, e, getFullName(), serviceName);
      }

      // pushes the child's service and log channel names to the thread
      // context while the child service is created.
      ThreadContextManager.pushContextLayer(this);
      ThreadContextManager.setContextProperty("com.hp.mw.csf.service.name",
        fullName);
      ThreadContextManager.setContextProperty(
        "com.hp.mw.common.util.logging.channel.name", fullName);

      try {
        ServiceManagerImpl svcMgr = new ServiceManagerImpl(m_kernel, this);

        /* creates the service within a "thread context".
         */
        svcMgr.create(desc);
      }
      catch (ServiceException e) {
        throw e;
      }
      catch (Exception e) {
        // Non-service failures from a child are wrapped as error 5 with the parent and child
        // names; the first failing child stops the loop and fails this create.
        throw new ServiceException(CLASS, 5, e, getFullName(), serviceName);
      }
      finally {
        ThreadContextManager.popContextLayer(this);
      }
    }
  }

  /**
   * Initialize the service.  The service must have been previously created.
   * Initialization creates the service implementation and proxy, registers
   * the service and initializes the implementation (or the child services).
   * If the service is successfully initialized, the service state will be "ready".
   *
   * @exception ServiceException if the service could not be initialized.
   */
  public synchronized void initialize()
    throws ServiceException
  {
    // A failure to build the implementation does not stop registration; the flag makes the method
    // fail at the end after registration has been tried.
    boolean initFailure = false;

    // Calls in any state other than "created" do nothing and return quietly.
    if (isCreated()) {
      m_channel.log(LogConstants.LOG_LEVEL_STATUS, 
         CLASS, "MSG_INITIALIZING_SERVICE", getFullName());
      setState(States.STATE_INITIALIZING);

      try {
        m_serviceImpl = createServiceImplementation();
        m_serviceProxy = createServiceProxy();
      }
      catch (Throwable t) {
        // The service still registers its handle and initializes its children, then fails.
        initFailure = true;
        m_serviceFailure = t;
        m_serviceImpl = null;
        m_serviceProxy = null;
      }

      try {
        // Registration runs even when m_serviceImpl is null; only the service handle, registry and
        // Object entries are then exposed.
        m_serviceRegistry = registerService();
        m_safeServiceRegistry = new SafeServiceRegistryImpl(m_serviceRegistry,
                                                           getParentServiceRegistry());
        /* set the service context.
         */
        if (m_serviceImpl instanceof Service) {
          // Each callback runs with the service thread context and class loader in place; the
          // finally puts back the caller's context even if the callback throws.
          try {
            pushServiceThreadContext();
            ((Service)m_serviceImpl).setServiceContext(getServiceContext());
          }
          finally {
            popServiceThreadContext();
          }
        }

        if (m_serviceImpl instanceof Initializable) {
          try {
            pushServiceThreadContext();
            ((Initializable)m_serviceImpl).initializeService();
          }
          finally {
            popServiceThreadContext();
          }
        }
        else {
          // without an Initializable implementation the
          // child services are initialized instead.
          initializeChildren();
        }


        /* register a listener for changes to the configuration contents.
         */
        if (isConfigurationOwner()) {
          m_kernel.getConfigurationManager().addConfigurationListener(this, getConfigurationURL(),
                                                                     null,
                                                                     getConfigurationReloadFrequency());
        }

        setState(States.STATE_READY);
        m_channel.log(LogConstants.LOG_LEVEL_STATUS, CLASS,
         "MSG_SERVICE_INITIALIZED", getFullName());
      }
      catch (Throwable t) {
        initFailure = true;
        m_serviceFailure = t;
      }

      // The state becomes "ready" only if both the implementation step and the registration step
      // succeeded.
      if (initFailure) {
        setState(States.STATE_FAILED);
        throw new ServiceException(CLASS, "MSG_CANNOT_INITIALIZE_SERVICE",
          m_serviceFailure, getFullName(), getState());
      }
    }
  }

  /**
   * Initialize the managed children for this service.  Any managed children that
   * cannot be initialized causes an error to be logged, and the child to be ignored.
   */
  public void initializeChildren() throws ServiceException {

    DeploymentDescriptor[] children = m_deployment.getChildren();

    // Unlike createChildren, this loop does not check for a null child array.
    for (int idx = 0; idx < children.length; idx++) {
      String childName = children[idx].getName();

      try {

        ((ServiceManager)m_managerRegistry.lookup(childName)).initialize();
      }
      catch (Throwable t) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
                      "MSG_CANNOT_INIT_CHILD", getFullName(), childName);
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
      }
    }
  }
   
  //------------------------------------------------------------------------
  // Helper methods
  //------------------------------------------------------------------------

  /**
   * Pushes the service thread context onto the current thread using thread local
   * variables.  Must be followed by a call to {@link #popServiceThreadContext}.
   */
  protected void pushServiceThreadContext() {

    /* Push some details on to the context for this thread */

    ThreadContextManager.pushContextLayer(this);
    ThreadContextManager.setContextProperties(m_serviceThreadContext);
    // The caller's context class loader is saved in the new layer so the pop can restore it.
    ThreadContextManager.setContextProperty(
      PREVIOUS_CLASS_LOADER_THREAD_CONTEXT_PROPERTY_NAME, 
      Thread.currentThread().getContextClassLoader());
    Thread.currentThread().setContextClassLoader(m_serviceClassLoader);
  }

  //------------------------------------------------------------------------

  /**
   * Pops the pushed service thread context off the current thread, restoring
   * the previous context class loader.
   */
  protected void popServiceThreadContext() {

    /* Pop the last context layer from the context for this thread.
    */
    ClassLoader previousClassLoader =
      (ClassLoader)ThreadContextManager.getContextProperty(
      PREVIOUS_CLASS_LOADER_THREAD_CONTEXT_PROPERTY_NAME, null);
    Thread.currentThread().setContextClassLoader(previousClassLoader);
    ThreadContextManager.popContextLayer(this);
  }


  //------------------------------------------------------------------------

  private URL resolveUrl(URL base, String uri, boolean allowDirectory)
    throws MalformedURLException
  {
    /* try an absolute URL
     */
    URL result = null;
    MalformedURLException failure = null;

    try {
      result = new URL(uri);
      return result;
    }
    catch (MalformedURLException me) {
      failure = me;
    }

    /* try to create a relative URL.
     * note: replace backslashes with
     * the proper frontslashes in the
     * uri.
     */
    try {
       // Backslashes become forward slashes, so "lib\\a.jar" resolves against the base as
       // "lib/a.jar".
       result = new URL(base, uri.replace('\\', '/'));
       return result;
    }
    catch (MalformedURLException e) {}

    /* If the uri is not a relative URL or an absolute URL then assume it's a file object.
     */
    File file = new File(uri);
    // && binds tighter than ||: a path is accepted when it is a regular file, or a directory when
    // allowDirectory is false. With allowDirectory true, directories are not accepted at this
    // step.
    if (file.isFile() || !allowDirectory && file.isDirectory()) {
      try {
        result = file.toURL();
        return result;
      }
      catch (MalformedURLException e) {}
      
    }

    /* If the uri is still not an underlying file that exists
     * then try to create a file URL based on the user.dir
     * system property
     */
    file =
      new File(
        new StringBuffer().append(
          System.getProperty("user.dir")).append(
          System.getProperty("file.separator")).append(
          uri).toString());
    if (file.isFile() || !allowDirectory && file.isDirectory()) {
      try {
            
        result = file.toURL();
        return result;
      }
      catch (MalformedURLException e) {}
    }


    /* failed to resolve the artefact so rethrow the absolute URL failure.
     */
    if (result == null) throw failure;

    /* return the result.
     */
    return result;
  }
  

  //------------------------------------------------------------------------

  /**
   * Creates the service descriptor.  Creates a DeploymentDescriptorImpl either from
   * a clone of the configuration at the descriptor URL (if there is one) or a
   * blank one if there is no descriptor.
   * @return A DeploymentDescriptor to be used for this service.
   */
  private ServiceDescriptor createServiceDescriptor()
    throws ServiceException
  {
      // Get config descriptor if one exists

    ServiceDescriptor result;
    URL descriptorURL = getDescriptorURL();


    if (descriptorURL != null) {
      // The descriptor is loaded as a cloned configuration; without a descriptor URL an empty
      // descriptor is used, so later calls on it are never made on null.
      Configuration serviceConfiguration = m_kernel.getConfigurationManager().cloneConfiguration(descriptorURL);
      result = new DeploymentDescriptorImpl (serviceConfiguration.getDocument());
    }
    else {
      // No config; use a blank one
      result = new  DeploymentDescriptorImpl();
    }
    return result;
  }

  //------------------------------------------------------------------------

  private String createFullName() {
    String result;

    String name = getName();

    if (m_parent != null) {
      try {
        // A child's name is composed in its parent's manager registry; if that fails the name
        // falls back to "parent.child", for example "root" and "web" give "root.web".
        result = m_parent.getManagerRegistry().composeName(name, m_parent.getFullName());
      }
      catch (NamingException e) {
        m_channel.log(LogConstants.LOG_LEVEL_WARNING, e);
        result = m_parent.getFullName() + "." + name;
      }
    }

    else {
      result = name;
    }

    return result;
  }

  //------------------------------------------------------------------------

  private HashMap createServiceThreadContext() {
    // These values are copied into every context layer that pushServiceThreadContext opens for
    // calls into the service.
    HashMap result = new HashMap();

    result.put("com.hp.mw.csf.service.name", getFullName());
    result.put("com.hp.mw.csf.service.class-loader",
               m_serviceClassLoader);

    result.put("com.hp.mw.common.util.logging.channel.name", getFullName());
    result.put("com.hp.mw.common.util.logging.handler",
               m_kernel.getLogHandler());

    return result;
  }

  //------------------------------------------------------------------------

  private void addUrlToClassLoader(ServiceClassLoader classLoader, String urlString) {
    try {
        classLoader.addURL(urlString);
    }
    catch (FileNotFoundException e) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_INACCESSIBLE_URL",
                    urlString, getFullName(), e);
    }
    catch (MalformedURLException e) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_MALFORMED_URL",
                    urlString, getFullName(), e);
    }
    catch (JarException e) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_BAD_ARCHIVE",
                    urlString, getFullName(), e);
    }
    catch (IOException e) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_UNDEPLOYABLE_ARCHIVE",
                    urlString, getFullName(), e);
    }
  }

  //------------------------------------------------------------------------

  private ServiceClassLoader createServiceClassLoader() {
    ServiceClassLoader serviceClassLoader;
    // A root service delegates to the kernel's class loader and a child to its parent's, so
    // children can see the parent's classes.
    if (m_parent == null) {
      serviceClassLoader = new ServiceClassLoader(m_kernel.getClassLoader());
    }
    else {
      serviceClassLoader = new ServiceClassLoader(m_parent.getClassLoader());
    }

    /* extend the class loader with the root service archive.
     */
    URL archiveURL = getArchiveURL();
    if (archiveURL != null) {
      addUrlToClassLoader(serviceClassLoader, archiveURL.toExternalForm());
    }

    /* extend the class loader with the specified archives,
     * resolved against the deployment URL where possible.
     */
    ServiceDescriptor.Archive[] archives = m_deployment.getArchives();
    for (int i = 0; archives != null && i < archives.length; i++) {
      String urlString = archives[i].getURL();
      try {
        // An archive path that cannot be resolved is passed on as written and may then be logged
        // by addUrlToClassLoader.
        urlString = resolveUrl(getDeploymentURL(), urlString, false).toExternalForm();
      }
      catch (MalformedURLException e) {
        // keep the unresolved form
      }
      addUrlToClassLoader(serviceClassLoader, urlString);
    }

    return serviceClassLoader;
  }

  //------------------------------------------------------------------------

  private void collectServiceInterfaces(Map exposedInterfaces, Attributes attributes, ServiceDescriptor.Interface[] intfs)
    throws ClassNotFoundException
  {
    for (int i = 0; intfs != null && i < intfs.length; i++) {
      ServiceDescriptor.Interface intf = intfs[i];
      String intfName = intf.getName();
      // Loads and initializes the interface through the service's own class loader; a missing
      // class fails registration.
      Class intfClass = Class.forName(intfName , true, m_serviceClassLoader);

      /* get effective interface version.
       * try installed package first.
       */
      String version = m_kernel.getPackageManager().getClassVersion(intfName);
      // The installed package version is used first; "0" there counts as unknown, and the
      // descriptor's version is used instead.
      if (isEmpty(version) || version.equals("0")) {
        version = intf.getVersion();
      }
      if (isEmpty(version)) {
        // unspecified interface versions default to "0"
        version = "0";
      }

      /* collect out interfaces
       */
      exposedInterfaces.put(intfClass, m_serviceImpl);
      if (attributes != null) {
        attributes.put(intfName, version);
      }
    }
  }

  //------------------------------------------------------------------------

  private EventDirContext registerService()
    throws NamingException, ClassNotFoundException
  {
    HashMap svcInterfaces = new HashMap();
    Attributes attributes = new BasicAttributes();

    /* register public service-specific interfaces
     * first, since the service may explicitly export
     * the service interfaces.
     */
    HashSet exposedInterfaceSet;
    // With no implementation, no service interfaces are collected and the exposed set stays empty.
    if (m_serviceImpl != null) {
      collectServiceInterfaces(svcInterfaces, attributes, m_serviceDescriptor.getInterfaces());
      collectServiceInterfaces(svcInterfaces, attributes, m_deployment.getInterfaces());
      exposedInterfaceSet = new HashSet(svcInterfaces.keySet());
    }
    else {
      exposedInterfaceSet = new HashSet();
    }

    /* expose the service handle.
     */
    svcInterfaces.put(ServiceHandle.class, m_serviceHandle);


    /* expose the service's own registry context.
     * NOTE: we are bypassing access control.
     */
    EventDirContext managerRegistry =
      (EventDirContext)getParentServiceRegistry().createSubcontext(getName(),
                                                             m_deployment.getAttributes());
    svcInterfaces.put(EventDirContext.class,
                     managerRegistry);

    /* expose the service as the Object type.
     * override any public registered interfaces.
     */
    svcInterfaces.put(Object.class, 
                     m_serviceImpl);

    /* create standard service attributes.
     */
    attributes.put("name", getName());
    attributes.put("fullName", getFullName());

    /* get the invocation handler for the service, to proxy the service.
     */
    PolymorphicInvocationHandler handler =
      new ServiceInvocationHandler(this,
                                   m_serviceThreadContext,
                                   m_serviceClassLoader,
                                   svcInterfaces,
                                   exposedInterfaceSet);

    /* NOTE: we are bypassing access control and
     * bind the proxy directly in the parent service registry.
     */
    Proxy serviceProxy = (Proxy)Proxy.newProxyInstance(m_serviceClassLoader,
                                      handler.getInvocationInterfaces(),
                                      handler);
    // rebind replaces any earlier entry with the same name in the parent service registry.
    getParentServiceRegistry().rebind(getName(), serviceProxy, attributes);

    // The proxy implements EventDirContext through the entry added above, which is why this cast
    // works.
    return (EventDirContext)serviceProxy;
  }

  //------------------------------------------------------------------------

  private void unregisterService() {
    // Failures are ignored so that destroy can go on with the remaining cleanup.
    try {
      getParentServiceRegistry().unbind(getName());
    }
    catch (Throwable t) {
      // ignore
    }
  }

  //------------------------------------------------------------------------

  private EventDirContext registerManager()
    throws NamingException
  {
    Map smInterfaces = new HashMap();
    Map svcContext = new HashMap();

    /* register the service manager registry.
     * NOTE: we are bypassing access control.
     */
    EventDirContext managerRegistry =
      (EventDirContext)getParentManagerRegistry().createSubcontext(getName(),
                                                             m_deployment.getAttributes());
    // Through the proxy, callers see the child registry as EventDirContext and this manager as
    // ServiceManager and Object.
    smInterfaces.put(EventDirContext.class, managerRegistry);
    smInterfaces.put(ServiceManager.class, this);
    smInterfaces.put(Object.class, 
                     this);

    /* service contexts.
     */
    svcContext.put("com.hp.mw.csf.service.name", getFullName());
    svcContext.put("com.hp.mw.common.util.logging.channel.name", getFullName());


    // Calls through the proxy run with this service's name and log channel in the thread context.
    PolymorphicInvocationHandler handler =
      new ContextInvocationHandler(svcContext, smInterfaces);

    /* NOTE: we are bypassing access control and
     * bind the proxy directly in the parent manager registry.
     */
    EventDirContext managerProxy =
      (EventDirContext)Proxy.newProxyInstance(getClassLoader(),
                                            handler.getInvocationInterfaces(),
                                            handler);
    // The proxy is bound under the short name with the deployment attributes, and the proxy is
    // returned as this manager's registry.
    getParentManagerRegistry().rebind(getName(), managerProxy, m_deployment.getAttributes());

    return managerProxy;
  }

  //------------------------------------------------------------------------

  private void unregisterManager() {
    try {
      getParentManagerRegistry().unbind(getName());
    }
    catch (Throwable t) {
        // ignore
    }
  }

  //------------------------------------------------------------------------

  /**
   * Creates a thread that can be started at a later time.
   * @param target runnable instanece to invoke when the
   *               thread is started.
   * @param callerDefinedName thread name; the service name if null.
   *
   * @return created thread
   */
  public Thread createThread(Runnable target,
                             final String callerDefinedName)
  {
    String threadName = callerDefinedName;
    // A null thread name falls back to the service's short name.
    if(threadName == null) threadName = getName();
    // runs the target within its own thread context layer.
    Runnable contextRunner = new Runnable() {
      public void run() {
        // Each run opens its own context layer and always pops it, even when target.run() throws.
        ThreadContextManager.pushContextLayer(this);
        try {
          target.run();
        }finally{
          ThreadContextManager.popContextLayer(this);
        }
      };
    };

    Thread result = new Thread(contextRunner, threadName);
    return result;
  }

  //------------------------------------------------------------------------

  /**
   * Get the default context sensitive service proxy.
   * In other words this is a clean proxy -- not a proxy
   * supplied by a caller.
   * @return the default context sensitive service proxy (non container
   * sensitive).
   * @see #getService
   */
  public Object getContextProxy() {
    return m_serviceProxy;
  }

  //------------------------------------------------------------------------

  /**
   * Gets a context sensitive proxy for the caller.  The parameter passed in
   * must be an instance of an implementation class (or inherit from one)
   * associated with this service.  In other words, the <i>context</i> within
   * which the service proxy is created.
   *
   * @param obj context object.
   * @return context sensitive service proxy.
   */
  public Object getContextProxy(Object obj)
  {
    /* get the proxy.
     */
    Object result = null;
    // Lookup and creation share one lock, so two callers for the same object get the same proxy.
    synchronized (m_contextProxies) {
      WeakReference cached = (WeakReference)m_contextProxies.get(obj);
      if (cached == null || (result = cached.get()) == null) {
          /* create the proxy.
           */
          result = createContextProxy(obj);
          // held weakly: the proxy refers to its object, which would keep the key alive
          m_contextProxies.put(obj, new WeakReference(result));
      }
    }

    /* return the proxy.
     */
    return result;
  }

  //------------------------------------------------------------------------

  private Object createContextProxy(Object svcImpl) {

    /* get all the interfaces.
     */
    Class[] interfaces = ClassUtils.getAllInterfaces(svcImpl.getClass());

    /* match up every interface with the same implementation instance.
     */
    Object[] svcImpls = new Object[interfaces.length];
    // Every interface the object implements is routed to that same object.
    for (int i = 0; i < interfaces.length; i++) { svcImpls[i] = svcImpl; }

    /* return the context proxy.
     */
    return Proxy.newProxyInstance(m_serviceClassLoader, interfaces,
                                  new ServiceInvocationHandler(this, 
                                                               m_serviceThreadContext,
                                                               m_serviceClassLoader, 
                                                               interfaces, 
                                                               svcImpls,
                                                               null));
  }

  //------------------------------------------------------------------------

  /**
   * Overloaded form for acquiring services.
   * @see #acquireService(String)
   */
  public Object acquireService(Class serviceInterface, String minVersion, Attributes attributes)
    throws ServiceException
  {
    /* normalise minimum version.
     */
    if (minVersion == null) minVersion = "-1";

    /* create search attributes.
     */
    Attributes searchAttributes;
    if (attributes != null) {
      searchAttributes = (Attributes)attributes.clone();
    }
    else {
      searchAttributes = new BasicAttributes();
    }
    // An attribute with no value matches every entry that has this interface name as an attribute,
    // whatever its version.
    searchAttributes.put(new BasicAttribute(serviceInterface.getName()));

    /* find services that match our criteria.
     */
    String serviceName = null;
    try {
      // "-1" starts the search below any real version, so the first match found always replaces
      // it; of several matches the highest version wins, and on a tie the first one found is kept.
      String maxVersion = "-1";
      NamingEnumeration results = getParentSafeServiceRegistry().search("", searchAttributes);
      while (results.hasMore()) {
        SearchResult result = (SearchResult)results.next();
        String name = result.getName();

        /* skip services that do not implement the interface.
         */
        Object service = getParentSafeServiceRegistry().lookup(name);
        // The search matches on attributes alone, so each hit is looked up and checked again
        // against the interface class.
        if (!serviceInterface.isInstance(service)) {
          continue;
        }

        /* does the interface version match?
         */
        String version =
          (String)result.getAttributes().get(serviceInterface.getName()).get();
        // Entries whose version attribute is not a String are skipped.
        if (String.class.isInstance(version)) {
          if (m_kernel.getPackageManager().compareVersions(version, minVersion) >= 0) {
            /* does the interface version match and is it greater than we already have?
             */
            if (m_kernel.getPackageManager().compareVersions(version, maxVersion) > 0) {
              serviceName = name;
              maxVersion = version;
            }
          }
        }
      }
    }
    catch (NamingException e) {
      throw new ServiceException(CLASS, "MSG_ACQUIRE_BY_INTERFACE_ATTRIBUTE_FAILED", 
        e, getFullName(), serviceInterface.getName(), minVersion);
    }
    // No hit, or none at or above the minimum version, leaves serviceName null.
    if (serviceName == null) {
      throw new ServiceException(CLASS, "MSG_ACQUIRE_BY_INTERFACE_ATTRIBUTE_FAILED",
       getFullName(), serviceInterface.getName(), minVersion);
    }

    /* acquire the service we want.
     */
    return acquireService(serviceName);
  }

  //------------------------------------------------------------------------

  /**
   * Acquires a <i>published</i> service
   * from the service repository.
   * <br>
   * @param svcName service name to acquire, using
   *        JNDI name format.
   * @return acquired service.
   */
  public Object acquireService(String svcName)
    throws ServiceException
    
  {
    /* do acquire if necessary.
     */
    ServiceManager svcManager = null;
    Object result = null;

    // Acquiring is allowed only while this service is starting, running or stopping; in any other
    // state the call throws MSG_INVALID_STATE_FOR_ACQUIRE.
    if (isStarting() || isRunning() || isStopping()) {
      try
      {
        /* look up the service --
         * we're expecting to get a service handle from
         * within our family
         */
        ServiceHandle svcHandle = 
          (ServiceHandle)getParentSafeServiceRegistry().lookup(svcName);
        svcManager = 
          (ServiceManager)m_kernel.getManagerRegistry().lookup(svcHandle.getFullName());

        /* add the dependency.
         */
        m_kernel.getDependencyManager().addDependency(svcManager, this);

        /* acquire the service.
         */
        svcManager.startService();

        /* double check to see if the target service is running.
         */
        if (svcManager.getServiceHandle().getState().equals(States.STATE_RUNNING)) {
          result = svcManager.getService();
        }
        else {
          throw new ServiceException(CLASS, "MSG_ACQUIRED_SERVICE_NOT_RUNNING", getFullName(), svcManager.getFullName(), svcManager.getServiceHandle().getState());
        }
      }
      catch (Throwable t)
      {
        // remove the dependency on failure to start
        if (svcManager != null) {
          m_kernel.getDependencyManager().removeDependency(svcManager, this);
        }

        throw new ServiceException(CLASS, "MSG_ACQUIRE_FAILED", t,
                                   getFullName(), svcName, getFullParentName());
      }

      /* return the service if appropriate.
       */
    }
    else {
      throw new ServiceException(CLASS, "MSG_INVALID_STATE_FOR_ACQUIRE", getFullName(), getState(), svcName);
    }

    return result;
  }

  //------------------------------------------------------------------------

  /**
   * Releases an acquired service.
   * <br>
   * @param service service previously acquired.
   */
  public void releaseService(Object service)
  {
    // Only service handles can be released; anything else logs a warning with a stack trace and
    // returns.
    if (service instanceof ServiceHandle) {
      ServiceHandle handle = (ServiceHandle)service;
      /* do release.
       */
      if (isStarting() || isRunning() || isStopping()) {
        try
        {
          /* look up the service manager by the handle's full name.
           */
          ServiceManager svcManager =
            (ServiceManager)m_kernel.getManagerRegistry().lookup(handle.getFullName());

          /* remove dependency.
           */
          m_kernel.getDependencyManager().removeDependency(svcManager, this);
        }
        catch (NamingException e)
        {
          m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 802,
           e, getFullName(), handle.getFullName());
        }
      }
      else {
        // Releasing outside starting, running or stopping throws an unchecked exception, not a
        // ServiceException.
        throw new ServiceRuntimeException(CLASS, 800, getFullName(), getState(),
                                          handle.getFullName());
      }
    }
    else {
      /* don't throw an exception -- it's not fatal for the service.
       */
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 801, getFullName(), service);
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, new Throwable());
    }
  }

  //------------------------------------------------------------------------

  /**
   * Starts the child services of this service.  For each child the ServiceManager
   * is located in the manager registry and its startService() method is called.
   */
  public void startChildren() throws ServiceException {

    DeploymentDescriptor[] children = m_deployment.getChildren();
    // start each managed child in turn
    for (int idx = 0; idx < children.length; idx++) {
      String serviceName = children[idx].getName();

      try {

        // locate the manager and start it

        Object svcManager = m_managerRegistry.lookup(serviceName);
        // Registry entries that are not service managers are skipped; a child that fails to start
        // is logged and the next one is tried.
        if (svcManager instanceof ServiceManager) {
          ((ServiceManager)svcManager).startService();
        }
      }

      catch (Throwable t) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
          "MSG_CANNOT_START_CHILD", getFullName(), serviceName);
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
      }
    }
  }

  //------------------------------------------------------------------------

  /**
   * Stops the managed children in reverse order of creation, to limit
   * dependency issues between the children themselves.
   */
  public void stopChildren() throws ServiceException {

    DeploymentDescriptor[] children = m_deployment.getChildren();

    // Reverse order: the last child created is stopped first.
    for (int idx = children.length - 1; idx >= 0; idx--) {
      String serviceName = children[idx].getName();
      try {

        // locate the manager and stop it

        Object svcManager = m_managerRegistry.lookup(serviceName);
        if (svcManager instanceof ServiceManager) {
          ((ServiceManager)svcManager).stopService();
        }
      }
      catch (Throwable t) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
          "MSG_CANNOT_STOP_CHILD", getFullName(), serviceName);
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
      }
    }
  }

  //------------------------------------------------------------------------

  /**
   * Destroy the child services.  Iterates through children in reverse order of creation,
   * calling destroy() on the service manager associated with each child.
   * @throws <code>ServiceException </code> if an error occurs.
   */
  public void destroyChildren() throws ServiceException {

    DeploymentDescriptor[] children = m_deployment.getChildren();

    // Reverse order, as in stopChildren; a child that fails to destroy is logged and the rest are
    // still destroyed.
    for (int idx = children.length - 1; idx >= 0; idx--) {
      String serviceName = children[idx].getName();

      try {

        // Locate the manager for this child and "bring it down."

        Object svcManager = m_managerRegistry.lookup(serviceName);
        if (svcManager instanceof ServiceManager) {
          ((ServiceManager)svcManager).destroy();
        }
      }
      catch (Throwable t) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
                      "MSG_CANNOT_DESTROY_CHILD", getFullName(), serviceName);
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
      }
    }
  }

  /**
   * Uninstalls a service installed on this service manager instance.
   * <br>
   * @param svcName service name.
   * If empty, this service itself is uninstalled through the parent.
   *
   * @exception ServiceException if the service could not be uninstalled.
   */
  public void uninstallService(String svcName)
    throws ServiceException
  {
    if(isEmpty(svcName)) {
      // With no name, this service asks its parent to uninstall it; otherwise the name becomes
      // "this.child", for example "web" and "cache" give "web.cache".
      m_parent.uninstallService(getName());
    } else {
      m_parent.uninstallService(getName() + "." + svcName);
    }
  }
  
  /**
   * Get the access manager.
   *
   * @return the service access manager.
   */
  public AccessManager getAccessManager() {
    return m_kernel.getAccessManager();
  }

  /**
   * Get the configuration manager.
   * <br>Unique handle for every service.
   *
   * @return the service configuration manager.
   */
  public ConfigurationManager getConfigurationManager() {
    return m_serviceConfigurationManager;
  }

  
  //------------------------------------------------------------------------

  /**
   * Gets the associated configuration for this service.
   * @return the associated configuration for this service.
   */
  public Configuration cloneConfiguration()
    throws ConfigurationException
  {
    Configuration result;

    // All three branches clone from getConfigurationURL(); they differ only in whether
    // MSG_EMPTY_CONFIGURATION is logged.
    if (m_deployment.getConfiguration() == null) {
      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 
                    "MSG_EMPTY_CONFIGURATION", getFullName(), getDeploymentURL());
      result = m_kernel.getConfigurationManager().cloneConfiguration(getConfigurationURL());
    }
    else if (isConfigurationOwner()) {
      result = m_kernel.getConfigurationManager().cloneConfiguration(getConfigurationURL());
    }
    else {
      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 
                    "MSG_EMPTY_CONFIGURATION", getFullName(), getDeploymentURL());
      result = m_kernel.getConfigurationManager().cloneConfiguration(getConfigurationURL());
    }
    return m_configuration = result;
  }

  //------------------------------------------------------------------------

  /**
   * Modifies the associated configuration for this service.
   * @return the associated configuration for this service.
   */
  public Configuration modifyConfiguration(ConfigurationModifier callback)
    throws ConfigurationException
  {
    Configuration result;

    // Only a configuration owner changes the shared configuration; otherwise the callback changes
    // a private clone.
    if (m_deployment.getConfiguration() == null) {
      result = m_kernel.getConfigurationManager().cloneConfiguration(getConfigurationURL());
      callback.modifyConfiguration(result);
    }
    else if (isConfigurationOwner()) {
      result = m_kernel.getConfigurationManager().modifyConfiguration(getConfigurationURL(), callback);
    }
    else {
      result = m_kernel.getConfigurationManager().cloneConfiguration(getConfigurationURL());
      callback.modifyConfiguration(result);
    }

    return m_configuration = result;
  }

  //------------------------------------------------------------------------

  /**
   * Create the implementation class for this service
   * @return An instance of the service implementation, or null when none is named
   * @exception ServiceException If there is an error locating the service implementation
   */
  protected Object createServiceImplementation()
    throws ServiceException
  {
    String implClassname = null;
    try {

      /* gets the service implementation class name
       * and tries to instantiate the implementation
       * class -- note: this may fail because it is optional.
       */
      pushServiceThreadContext();
      implClassname = getServiceImplementation();

      // Without an implementation name there is no implementation; a class that cannot be made
      // ends up here as error 102, and initialize() then fails the service.
      if (isEmpty(implClassname)) return null;
      return m_serviceClassLoader.loadClass(implClassname).newInstance();
    }
    catch (Throwable t) {
      throw new ServiceException(CLASS, 102, t, getFullName(), implClassname);
    }
    finally {
      // Pops the layer pushed above even when the class fails to load.
      popServiceThreadContext();
    }
  }

  //------------------------------------------------------------------------

  private Object createServiceProxy()
    throws ClassNotFoundException
  {
    /* unpack all exposable service classes.
     */
    Map svcInterfaces = new HashMap();

    HashSet exposedInterfaceSet;
    if (m_serviceImpl != null) {
      collectServiceInterfaces(svcInterfaces, null, m_serviceDescriptor.getInterfaces());
      collectServiceInterfaces(svcInterfaces, null, m_deployment.getInterfaces());
      exposedInterfaceSet = new HashSet(svcInterfaces.keySet());
    }
    else {
      exposedInterfaceSet = new HashSet();
    }

    /* unpack the remaining exposable service classes.
     */
    svcInterfaces.put(ServiceHandle.class, m_serviceHandle);

    /* create the service invocation handler.
     */
    PolymorphicInvocationHandler invocationHandler =
      new ServiceInvocationHandler(this, m_serviceThreadContext, m_serviceClassLoader,
                                   svcInterfaces, exposedInterfaceSet);

    /* create a proxy that handles all the interfaces.
     */
    Object result = Proxy.newProxyInstance(m_serviceClassLoader,
                                         invocationHandler.getInvocationInterfaces(),
                                         invocationHandler);

    return result;
  }

  //------------------------------------------------------------------------

  /**
   * Create the product descriptor for this service
   * @return An instance of ProductDescriptor for the service's underlying product
   * or null if there is no service implementation or it cannot be loaded.
   */
  public ProductDescriptor createServiceProductDescriptor() {
    
    ProductDescriptor result = null;
    String serviceImpl = getServiceImplementation();
    

    // With no implementation name there is no product descriptor, and the getters below return
    // null or "".
    if (!isEmpty(serviceImpl)) {
      try {
        
        /* Get the service product descriptor if one is defined
         */

        pushServiceThreadContext();
        result = new ProductDescriptorSupport(serviceImpl, "product");
      }
      catch (Exception e) {
           m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_CANNOT_LOAD_PRODUCT_DESCRIPTOR", getFullName(), serviceImpl, e);
      }
      finally {
        popServiceThreadContext();
      }
    }

    return result;
  }

  //------------------------------------------------------------------------

  public synchronized void startService()
    throws ServiceException
  {
    // Calling this again on a running service does nothing.
    if (this.isRunning()) {
      return;
    }

    // A service that is only "created" is initialized first, so a single call can create,
    // initialize and start it.
    if (isCreated()) {

      // a service that has only been created is initialized first.

      initialize();
    }

    if (isReady()) {
      m_channel.log(LogConstants.LOG_LEVEL_STATUS,
      CLASS, "MSG_STARTING_SERVICE", getFullName());
      setState(States.STATE_STARTING);

      try {
        // Failed imports are only logged, so startup goes on.
        importServicePackages();
        if (m_serviceImpl instanceof Startable) {
          try {
            pushServiceThreadContext();
            ((Startable)m_serviceImpl).startService();
          }
          finally {
            popServiceThreadContext();
          }
        }
        else {
          startChildren();
        }

        setState(States.STATE_RUNNING);
        m_channel.log(LogConstants.LOG_LEVEL_STATUS, CLASS, "MSG_SERVICE_STARTED", getFullName());
      }
      catch (Throwable t) {
        // On failure all dependencies this service holds are dropped, and the state becomes
        // "failed".
        m_kernel.getDependencyManager().removeDependencies(this);
        m_serviceFailure = t;
        setState(States.STATE_FAILED);
        throw new ServiceException(CLASS, "MSG_CANNOT_START_SERVICE", t,
          getFullName(), getState());
      }
    }
    else {
      throw new ServiceException(CLASS, "MSG_INVALID_STATE_FOR_START",
        getFullName(), getState());
    }
  }

  /**
   * Stop the service
   * @throws <code>ServiceException </code> if an error occurs.
   */
  public synchronized void stopService()
    throws ServiceException
  {
    // A service that is created or ready has nothing to stop; any other state except running
    // throws.
    if (isReady() || isCreated()) {
      // not running -- nothing to stop
      return;
    }
    else if (isRunning()) {
      m_channel.log(LogConstants.LOG_LEVEL_STATUS, CLASS, "MSG_STOPPING_SERVICE", getFullName());
      setState(States.STATE_STOPPING);

      try {
        if (m_serviceImpl instanceof Stoppable) {
          try {
            pushServiceThreadContext();
            ((Stoppable)m_serviceImpl).stopService();
          }
          finally {
            popServiceThreadContext();
          }
        }
        else {
          stopChildren();
        }

        // release the dependencies on acquired services
        m_kernel.getDependencyManager().removeDependencies(this);
        setState(States.STATE_READY);
        m_channel.log(LogConstants.LOG_LEVEL_STATUS, CLASS, "MSG_SERVICE_STOPPED", getFullName());
      }
      catch (Throwable t) {
        // release the dependencies on acquired services
        m_kernel.getDependencyManager().removeDependencies(this);
        m_serviceFailure = t;
        setState(States.STATE_FAILED);
        throw new ServiceException(CLASS, "MSG_CANNOT_STOP_SERVICE", m_serviceFailure,
                                   getFullName(), getState());
      }
    }
    else {
      throw new ServiceException(CLASS, "MSG_INVALID_STATE_FOR_STOP",
       getFullName(), getState());
    }
  }

  //------------------------------------------------------------------------

  
  public void failService(Throwable reason) {
    m_serviceFailure = reason;
    setState(States.STATE_FAILED);
  }

  /**
   * Destory the service.
   */
  public synchronized void destroy() {

    /* ensure the service is stopped.
     */
    try {
      // Failed services are not stopped; stopService would throw for them anyway.
      if (! isFailed()) { // do not attempt to stop failed services
        stopService();
      }
    }
    catch (ServiceException se) {
      // log and carry on
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_SERVICE_DESTROY_STOP_ERROR",
       getFullName());
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, se);
    }

    // Calling this again on a destroyed service does nothing.
    if (isVoid() || isDestroyed()) {
      /* there's nothing to do.
       * the service does not exist.
       */
    }
    else {
      try {
        m_channel.log(LogConstants.LOG_LEVEL_STATUS, CLASS, "MSG_DESTROYING_SERVICE", getFullName());
        setState(States.STATE_DESTROYING);

        /* destroy the service.
         * note:
         * - there may not be a service if the service
         *   implementation class was not present.
         * - if there is no service then the sub services
         *   should be destroyed.
         */
        if (m_serviceImpl instanceof Destroyable) {
          try {
            pushServiceThreadContext();
            ((Destroyable)m_serviceImpl).destroyService();
          }
          catch (Throwable e) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
            "MSG_SERVICE_DESTROY_ERROR", getFullName());
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
          }
          finally {
            popServiceThreadContext();
          }
        }
        else {
          try {
            destroyChildren();
          }
          catch (ServiceException e) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
          }
        }

        /* unregister the service's mbeans.
         */
        getAgent().unregisterMBeans();

        /* remove the configuration listener and
         * unregister the service.
         */
        m_kernel.getConfigurationManager().removeConfigurationListener(this, null, null);
        unregisterService();
        unregisterMBean();
        unregisterManager();
        unexportServicePackages();
      }
      catch (Throwable t) {
        m_channel.log(LogConstants.LOG_LEVEL_WARNING, "MSG_SERVICE_DESTROY_ERROR", getFullName());
        m_channel.log(LogConstants.LOG_LEVEL_WARNING, t);
      }
      finally {
        // The state always ends "destroyed", even when cleanup is only partly done.
        setState(States.STATE_DESTROYED);
        m_channel.log(LogConstants.LOG_LEVEL_STATUS, CLASS, "MSG_SERVICE_DESTROYED", getFullName());
      }
    }
  }

  //------------------------------------------------------------------------

  private void exportServicePackages(ServiceDescriptor.Package[] pkgs) {
    for (int i = 0; pkgs != null && i < pkgs.length; i++) {
      ServiceDescriptor.Package pkg = pkgs[i];
      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_EXPORTING_PACKAGE", getFullName(), pkg.getName(), pkg.getVersion());
      m_kernel.getPackageManager().installPackage(getFullName(), pkg.getName(),
                                                  pkg.getVersion(),
                                                  m_serviceClassLoader);
    }
  }

  //------------------------------------------------------------------------

  /**
   * Exports the packages declared by the service descriptor and
   * then by the deployment descriptor.
   */
  private void exportServicePackages() {
    // The service descriptor's exports go first, then the deployment's.
    exportServicePackages(m_serviceDescriptor.getExports());
    exportServicePackages(m_deployment.getExports());
  }

  //------------------------------------------------------------------------

  /**
   * Intially intended to change an services view of the
   * classloader context.
   */
  private void unexportServicePackages() {

    // currently does nothing

  }

  //------------------------------------------------------------------------

  private void importServicePackages(ServiceDescriptor.Package[] pkgs) {
    PackageManager packageManager = m_kernel.getPackageManager();
    for (int i = 0; pkgs != null && i < pkgs.length; i++) {
      ServiceDescriptor.Package pkg = pkgs[i];
      String version = pkg.getVersion();
      // A missing required version means "0", so any installed version satisfies it.
      if (version == null) {
        version = "0";
      }
      String installedVersion = m_kernel.getPackageManager().getPackageVersion(pkg.getName());
      // A package below the required version is only logged; the start is not stopped.
      if (packageManager.compareVersions(installedVersion, version) < 0) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_IMPORT_PACKAGE", 
                      getFullName(), pkg.getName(), version, installedVersion);
      }
    }
  }

  //------------------------------------------------------------------------

  /**
   * Import the packages we depend on.
   * We merely log an error.
   */
  private void importServicePackages() {
    /* test imports at the package level (Service Descriptor and then Deployment).
    */
    importServicePackages(m_serviceDescriptor.getImports());
    importServicePackages(m_deployment.getImports());
  }

  //------------------------------------------------------------------------

  /**
   * Because we have changed in the configuration of a service we
   * tell it to reload it's configuration here.
   *
   * @see #configurationModified
   *
   * (Looks for a Reconfigurable in the service and calls recongigureService
   * on it).
   */
  private void reconfigureService() {

    if (m_serviceImpl instanceof Reconfigurable) {
      try {
        pushServiceThreadContext();
        ((Reconfigurable)m_serviceImpl).reconfigureService();
      }
      catch (Throwable t) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 
                      "MSG_CANNOT_RELOAD_CONFIGURATION", getFullName());
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
      }
      finally {
        popServiceThreadContext();
      }
    }
  }

  //------------------------------------------------------------------------

   /**
   * Configuration listener callback.
   * <br>Calls {@link #reconfigureService}
   * if and only if the configuration has been
   * modified.
   *
   * @param configuration modified configuration.
   * @param attachment extended data associated with the loading/modification event.
   */
  public void configurationModified(Configuration configuration, Object attachment) {
    boolean reconfigure = false;

    // A change counts only when both the stored and the incoming configuration have a URL;
    // otherwise an error is logged and the service is not reconfigured.
    if(m_configuration != null && configuration.getURL() != null) {
      if(! configuration.getURL().equals(m_configuration.getURL())) {
        m_channel.info(CLASS, "MSG_MODIFIED_CONFIG_URL", 
                       getFullName(), m_configuration.getURL(), configuration.getURL());
        reconfigure = true;
      }
      else {
        // Same URL but a different timestamp means the content was reloaded; any difference,
        // earlier or later, triggers reconfiguration.
        if(configuration.getTimestamp() != m_configuration.getTimestamp()) {
          m_channel.info(CLASS, "MSG_MODIFIED_CONFIG_TIMESTAMP", getFullName(), 
                         configuration.getURL(), new Long(m_configuration.getTimestamp()), 
                         new Long(configuration.getTimestamp()));
          reconfigure = true;
        }
      }
    }
    else {
      m_channel.error(CLASS, "MSG_MODIFIED_CONFIG_INVALID", getFullName());
    }

    if(reconfigure) {
      // The new configuration is stored before reconfigureService runs, so the service sees it and
      // later events compare against it.
      m_configuration = configuration;
      reconfigureService();
    }
     
  } 

 


  //------------------------------------------------------------------------
  // Utility methods.
  //------------------------------------------------------------------------
  //
  public void registerMBean()  {

    try {
      Hashtable proptbl = new Hashtable();
      // The ObjectName uses the embeddor's domain with name=<full name> and type=csf.srvc.mgr;
      // unregisterMBean must build the same name.
      proptbl.put("name",getFullName());
      proptbl.put("type","csf.srvc.mgr");
      ObjectName manager = new ObjectName(m_kernel.getEmbeddorName(),proptbl);
      ExtendedModelMBean mb = new ExtendedModelMBean(this);
      m_kernel.getAgent().registerMBean(mb, manager);
    }catch(Throwable t) {
      // Registration failures are only logged, so create goes on.
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, t);
    }

  }


  //------------------------------------------------------------------------

  public void unregisterMBean()  {
    try {
      Hashtable proptbl = new Hashtable();
      proptbl.put("name",getFullName());
      proptbl.put("type","csf.srvc.mgr");
      ObjectName manager = new ObjectName(m_kernel.getEmbeddorName(),proptbl);
      m_kernel.getAgent().unregisterMBean(manager);
    }catch(Throwable t) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, t);
    }
  } 
   
  //------------------------------------------------------------------------
  // ServiceContext implementation.
  //------------------------------------------------------------------------

  /**
   * Gets the service name.
   * <br>filled by deployment descriptor.
   * @return the service name.
   */
  public String getName() {
    return m_deployment.getName();
  }

  //------------------------------------------------------------------------

  /**
   * Returns the full service name.
   * <br>calculated by parent manager.
   * @return the full service name.
   */
  public String getFullName() {
    return m_fullName;
  }

  //------------------------------------------------------------------------

  /**
   * Returns the full parent name
   * @return the full parent name
   * @private
   */
  public String getFullParentName() {
    String parentName;
    
    if (m_parent != null) {
      parentName = m_parent.getFullName();
    }
    else {
      parentName = m_kernel.getName();
    }

    return parentName;
  }


  //------------------------------------------------------------------------

  /**
   * Gets the service attributes.
   * <br>filled by deployment descriptor.
   * @return the service attributes.
   */
  public Attributes getAttributes() {
    return m_deployment.getAttributes();
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service implementation.
   * <br>Checks for an implementation to fufill the CSF
   * <i>Service</i> contract that is provided by Deployment
   * and ServiceDescriptor in that order. If it doesnt find one then
   * there is a special case for "Partitions" and "Kernels" which
   * work with PartitionImpl (exceptionally).
   *
   * <br>filled by deployment descriptor.
   * @return the service implementation.
   */
  public String getServiceImplementation() {
    String className = m_deployment.getImplementation();
    // The deployment's implementation is used before the service descriptor's; Partition and
    // Kernel types fall back to PartitionImpl. Blank names become null.
    if (isEmpty(className)) {
      className = m_serviceDescriptor.getImplementation();
    }
 
    if (isEmpty(className)) {
      String type = m_deployment.getType();
      if (type != null && (type.equalsIgnoreCase("Partition")
                            || type.equalsIgnoreCase("Kernel"))) {
        className = PartitionImpl.class.getName();
      }
    }
    if (isEmpty(className)) {
      className = null;
    }
    return className;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service manager registry.
   * @return the service manager registry.
   */
  public EventDirContext getManagerRegistry() {
    return m_managerRegistry;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the parent service manager registry.
   * If there is no parent then the kernel's manager
   * registry is used.
   *
   * <br>calculated by parent manager.
   * @return the parent service manager registry.
   */
  public EventDirContext getParentManagerRegistry() {
    if (m_parent != null) {
      return m_parent.getManagerRegistry();
    }
    else {
      return m_kernel.getManagerRegistry();
    }
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service registry.
   * @return the service registry.
   */
  public EventDirContext getServiceRegistry() {
    return m_serviceRegistry;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the parent service registry; when there is
   * no parent the registry is the kernel's.
   *
   * <br>calculated by parent manager.
   * @return the parent service registry.
   */
  public EventDirContext getParentServiceRegistry() {
    if (m_parent != null) {
      return m_parent.getServiceRegistry();
    }
    else {
      return m_kernel.getServiceRegistry();
    }
  }

  //------------------------------------------------------------------------

  /**
   * Gets the safe service registry.
   * @return the safe service registry.
   */
  public EventDirContext getSafeServiceRegistry() {
    return m_safeServiceRegistry;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the parent safe service registry.
   * <br>calculated by parent manager; the kernel's service
   * registry when there is no parent.
   * @return the safe service registry.
   */
  public EventDirContext getParentSafeServiceRegistry() {
    if (m_parent != null) {
      return m_parent.getSafeServiceRegistry();
    }
    else {
      // Without a parent, the kernel's plain service registry is used, not a safe facade.
      return m_kernel.getServiceRegistry();
    }
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service context.
   * <br>filled by service manager.
   */
  public ServiceContext getServiceContext() {
    return m_serviceContext;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service handle.
   * <br>Returns the unique handle <b>for</b> the service.
   * @return a ServiceHandle instance.
   */
  public ServiceHandle getServiceHandle() {
    return m_serviceHandle;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service thread context.
   * <br>filled by service manager.
   * @return the service thread context.
   */
  public Map getThreadContext() {
    return m_serviceThreadContext;
  }
  
  //------------------------------------------------------------------------

  /**
   * Gets the service agent.
   * <br>filled by service manager.
   * @return the service agent.
   */
  public Agent getAgent() {
    return m_serviceAgent;
  }

  //------------------------------------------------------------------------

  public ServiceKernel getServiceKernel()
  {
    return m_kernel.getServiceKernel();
  }



  //------------------------------------------------------------------------

  /**
   * Gets the service object.
   * @return the service object.
   */
  public Object getService() {
    return m_serviceProxy;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service descriptor.
   * <br>filled by {@link #create}.
   * @return the service descriptor.
   */
  public ServiceDescriptor getDescriptor() {
    // Returns the deployment descriptor, not m_serviceDescriptor.
    return m_deployment;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service class loader.
   * @return the service class loader.
   */
  public ClassLoader getClassLoader() {
    return m_serviceClassLoader;
  }

  
  
  //------------------------------------------------------------------------

  /**
   * Gets the service log channel.
   * @return the service log channel.
   */
  public LogChannel getLogChannel() {
    return LogChannelFactory.getChannel(getFullName());
  }

  
  //------------------------------------------------------------------------

  /**
   * <b>Advanced management method.</b>
   * This method provides direct access to the state
   * of the service.
   * @return the service state.
   */
  public State getServiceState() {
    return getState();
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service failure.
   * @return the stack trace of {@link #m_serviceFailure}, or an empty string.
   */
  public String getServiceFailure() {
    StringWriter result = new StringWriter();

    // With no failure recorded the result is the empty string.
    if (m_serviceFailure != null) {
      PrintWriter writer = new PrintWriter(result);
      m_serviceFailure.printStackTrace(writer);
      writer.flush();
    }
    /* return the result.
     */
    return result.toString();
  }

  //------------------------------------------------------------------------

 
  /**
   * Is the service the owner of the deployment description.
   * @return true if the service has no parent.
   */
  public boolean isDeploymentOwner() {
    return m_parent == null;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the deployment base URL.
   * @return the deployment base URL.
   */
  public URL getDeploymentURL()
  {
    URL result;
    if (m_parent != null) {
      result = m_parent.getDeploymentURL();
    }
    else {
      result = m_kernel.getDeploymentURL();
    }

    return result;
  }

  
  //------------------------------------------------------------------------

  /**
   * Is the service the owner of the configuration description.
   * @return true if the deployment description names a
   * configuration URL.
   */
  public boolean isConfigurationOwner() {
    // Ownership needs a configuration element with a URL that is not blank.
    return ((m_deployment.getConfiguration() != null) && !isEmpty(m_deployment.getConfiguration().getURL()));
  }

  
  //------------------------------------------------------------------------

  /**
   * Gets the archive base URL.
   * Note: if the archive tag does not exist and it has a parent then the
   * parent's archive URL is returned.
   *
   * @return the archive base URL, or null if it cannot be resolved.
   */
  public URL getArchiveURL() {
    URL archiveURL = null;
    try {
      String urlString = m_deployment.getArchiveURL();
      // An empty archive URL is inherited from the parent; a root without one gets null.
      if (isEmpty(urlString)) {
        // no archive URL of our own; use the parent's if there is one.

        if (m_parent != null) {
          archiveURL = m_parent.getArchiveURL();
        }
      }
      else {
        archiveURL = resolveUrl(getDeploymentURL(), urlString, false);
      }
    }
    catch (MalformedURLException e) {
      archiveURL = null;
    }

    return archiveURL;
  }

  
  //------------------------------------------------------------------------

  /**
   * Resolves the service descriptor URL.  Returns null if there is no descriptor defined
   *
   * @return an absolute URL to the service descriptor.
   */
  public URL getDescriptorURL() {

    URL result = null;
    String descriptorURI = m_deployment.getDescriptorURL();

    URL archiveURL = getArchiveURL();
    if (isEmpty(descriptorURI)) {
      /*
       * without a descriptor and without an archive there is nothing to resolve;
       * with an archive the default descriptor is used.
       */
      if (archiveURL == null) {
        return null;
      }

      // With an archive but no descriptor name, "default.service" is used.
      descriptorURI = "default.service";
    }


    /* resolve the file-based archive URL.
     */
    if (archiveURL != null && archiveURL.getProtocol().equals("file")) {

      // crude way of handling a class directory
      if(new File(archiveURL.getFile()).isDirectory()) {
    
        try {
          result = new URL(archiveURL + "/" + descriptorURI);
        }
        catch (MalformedURLException me) {  }                  // just carry on and try another way
      }
      else { // normal jar file
  
        /* Attempts to get URI by resolving with the archive URI.
         */
        try {
          result = new URL("jar:" + archiveURL + "!/" + descriptorURI);
        }
        catch (MalformedURLException me) { }                  // just carry on and try another way
      }
    }

    /* create the URI normally. 
     */
    if (result == null) {
      try {
        // Directories are refused here (true), unlike archive and configuration resolution.
        result = resolveUrl(getDeploymentURL(), descriptorURI, true);
      }
      catch (MalformedURLException me) { }
    }
    return result;
  }

  //------------------------------------------------------------------------

  /**
   * Resolves the service configuration URL.
   *
   * @return an absolute URL to the service configuration.
   */
  public URL getConfigurationURL() {

    URL result = null;

    if (isConfigurationOwner()) {
      String base = m_deployment.getConfiguration().getURL();
      try {
        result = resolveUrl(getDeploymentURL(), base, false);
      }
      catch (MalformedURLException me) { }                    // just let it turn into a warning

      /* quietly propogate null to the config manager -- for now
       */
      if (result == null) {
        m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 8, getFullName(), base);
      }
    }
    else {
      try {

        // the default configuration file is named after the full service name
        
        String path = getFullName().replace('.', '-') + "-config.xml";
        result = resolveUrl(getDeploymentURL(), path, false);
      }
      catch (MalformedURLException me) { /* just ignore for the time being */ }
    }
    return result;
  }

  //------------------------------------------------------------------------

  /**
   * Gets the service configuration reload frequency from the
   * configuration description.
   * @return the service configuration reload frequency.
   */
  public int getConfigurationReloadFrequency() {
    Integer frequency = null;
    if (isConfigurationOwner()) {
      frequency = m_deployment.getConfiguration().getReload();
    }
    // No reload value, or not an owner, gives 0.
    return frequency == null ? 0 : frequency.intValue();
  }

  //------------------------------------------------------------------------

  public String getProductName() {
    String productName = null;
    if (m_serviceProductDescriptor != null) {
      productName = m_serviceProductDescriptor.getProductName();
    }
    return productName;
  }

  //------------------------------------------------------------------------

  public String getProductVersion() {
    String productVersion = null;

    if (m_serviceProductDescriptor != null) {
      productVersion = ResourceManager.formatString(CLASS, "FORMAT_VERSION",
                                      new Integer(m_serviceProductDescriptor.getMajorVersion()),
                                      new Integer(m_serviceProductDescriptor.getMinorVersion()),
                                      new Integer(m_serviceProductDescriptor.getPatchVersion()),
                                      m_serviceProductDescriptor.getBuildType(),
                                      new Integer(m_serviceProductDescriptor.getBuildNumber()),
                                      new Date(m_serviceProductDescriptor.getBuildDate()));
    }

    /* return the product version.
     */
    return productVersion;
  }

  //------------------------------------------------------------------------

  public String getProductDescription() {
    String productDescription = "";

    if (m_serviceProductDescriptor != null) {
      productDescription = m_serviceProductDescriptor.getDescription();
    }

    /* return the product description.
     */
    return productDescription;
  }

  //------------------------------------------------------------------------

  public String getProductCopyright() {
    String productCopyright = "";

    if (m_serviceProductDescriptor != null) {
      productCopyright = m_serviceProductDescriptor.getCopyright();
    }

    return productCopyright;
  }
  
  

  /**
   * <b>Deployment management method.</b>
   * Installs a new service beneath this service through the parent.
   * <br>
   * @param name service name, relative to this service.
   *
   * @exception ServiceException if the service could not be installed.
   */
   public void installService(String name, String archiveUrl, String descUrl,
                              String configUrl, Integer reload, String className,
                              String interfaces, String archives, String exports, String imports)
     throws ServiceException
   {
    /* do installation.
     */
    if(! isEmpty(name)) {
      // Installation is passed up with the dotted name "this.name"; an empty name is only logged.
      m_parent.installService(getName() + "." + name, archiveUrl, descUrl, configUrl,
                                                reload, className, interfaces, archives, exports, imports);
    }
    else {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, "Name cannot be empty " + name);
    }
    
  }

  //------------------------------------------------------------------------

  
  public String[] getDeployableMimeTypes() { return new String[] {"application/zip" }; 	}

    //------------------------------------------------------------------------

  /**
   * Creates a document builder factory that does not load external
   * entities or DTDs.
   */
  private static DocumentBuilderFactory createDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // External entities and external DTDs are switched off; a parser without these features is
      // used as it is.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException e) {
      // the parser does not support these features
    }
    return factory;
  }

    //------------------------------------------------------------------------

  public void deploy(String dd, String[][] archiveContent) {
    if(dd != null) {
      // a deploy document to be parsed
      try {
        DocumentBuilderFactory factory = createDocumentBuilderFactory();
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(dd));
        Document ddDoc = builder.parse(is);
        deploy(ddDoc);
      }
      catch (Exception pce) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_PARSE_DEPLOY_DOCUMENT");
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, pce);
      }
    }   
    else if(archiveContent != null && archiveContent.length > 0) {
      try {
        // This builder only creates a new document and parses nothing, so the plain factory is
        // enough here.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document ddDoc = builder.newDocument();
        Element deployEl = ddDoc.createElement("Deploy");
        ddDoc.appendChild(deployEl);
        boolean ok = true;
        // The first bad entry stops the loop, and nothing is deployed.
        for(int j = 0; j < archiveContent.length && ok; j++) {
          if(archiveContent[j].length == 2) {
            if(archiveContent[j][0] != null && archiveContent[j][1] != null) {
              if(archiveContent[j][0].endsWith(".sar")) {

                URL url = null;
                try {
                  url = new URL(archiveContent[j][0]);
                  // try to deduce a name
                  String name = url.getFile();
                  // The name is the file name up to the first dot, for example "/x/web.app.sar"
                  // gives "web".
                  int pos = name.lastIndexOf('/');
                  if(pos != -1) name = name.substring(pos + 1);
                  pos = name.indexOf('.');
                  if(pos > 0) name = name.substring(0, pos);

                  if(archiveContent[j][1].equals("application/zip")) {

                    Element svcEl = ddDoc.createElement("Service");
                    svcEl.setAttribute("name", name);
                    svcEl.setAttribute("archive", url.toString());
                    deployEl.appendChild(svcEl);
                    
                  }
                  else {
                    ok = false;
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_UNSUPPORTED_MIMETYPE_IN_ARRAY", archiveContent[j][1], new Integer(j));
                  }
                }
                catch (MalformedURLException me) {
                  ok = false;
                  m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_MALFORMED_URL_IN_ARRAY", archiveContent[j][0], new Integer(j));
                }

              }
              else {
                ok = false;
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_UNSUPPORTED_ARCHIVE_TYPE_IN_ARRAY", archiveContent[j][0], new Integer(j));
              }
            }
            else {
              ok = false;
              m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_NULL_VALUE_IN_ARRAY", new Integer(j));
            }
          }
          else {
            ok = false;
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_BAD_ARRAY", new Integer(archiveContent[j].length));
          }
        }
        if(ok) {
          deploy(ddDoc);
        }

      }
      catch (Exception pce) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_CREATE_DEPLOY_DOCUMENT");
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, pce);
      }
    }
    else {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_NOTHING_TO_DO");
    }

  }


  //------------------------------------------------------------------------

  public void deploy(Document dd) {

    // prefix the deployed element names with this service's name and pass to the parent
    
    Element topEl = dd.getDocumentElement();
    // Only Service and Partition elements are allowed; their names get this service's name as a
    // prefix before the document goes up to the parent.
    if(topEl.getTagName().equals("Deploy")) {
      NodeList children = topEl.getChildNodes();
      boolean ok = true;
      for(int j = 0;j < children.getLength() && ok; j++) {
        Node node = children.item(j);
        if(node.getNodeType() == Element.ELEMENT_NODE) {
          Element elem = (Element) node;
          if(elem.getTagName().equals("Service") || elem.getTagName().equals("Partition")) {
              // The name is trimmed and prefixed, for example "db" under "web" becomes "web.db".
              elem.setAttribute("name", getName() + "."  + elem.getAttribute("name").trim());
          }
          else {
            ok = false;
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 
                          "MSG_BAD_DEPLOY_ELEMENT", elem.getTagName());
          }
        }
      }
      if(ok) {
        m_parent.deploy(dd);
      }
    }
    else {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 
                    "MSG_BAD_DEPLOY_DOCUMENT", topEl.getTagName());
    }
  }

  //------------------------------------------------------------------------

  public void undeploy(String dd) {
    try {
      DocumentBuilderFactory factory = createDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputSource is = new InputSource(new StringReader(dd));
      Document ddDoc = builder.parse(is);
      undeploy(ddDoc);
    }
    catch (Exception pce) {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_PARSE_UNDEPLOY_DOCUMENT");
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, pce);
    }    
  }
  //------------------------------------------------------------------------

  public void undeploy(Document dd) {
    // prefix the undeployed element names with this service's name and pass to the parent
    Element topEl = dd.getDocumentElement();
    if(topEl.getTagName().equals("Deploy")) {
      NodeList children = topEl.getChildNodes();
      boolean ok = true;
      for(int j = 0;j < children.getLength() && ok; j++) {
        Node node = children.item(j);
        if(node.getNodeType() == Element.ELEMENT_NODE) {
          Element elem = (Element) node;
          // Uses the same prefixing as deploy(Document).
          if(elem.getTagName().equals("Service") || elem.getTagName().equals("Partition")) {
              elem.setAttribute("name",
                                getName() + "."  + elem.getAttribute("name").trim());
          }
          else {
            ok = false;
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_BAD_UNDEPLOY_ELEMENT", elem.getTagName());
          }
        }
      }
      if(ok) {
        m_parent.undeploy(dd);
      }
    }
    else {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_BAD_UNDEPLOY_DOCUMENT", topEl.getTagName());
    }
  }
  
  //------------------------------------------------------------------------

  /**
   * Object equality.
   * <br>
   * @param obj object to test for.
   * @return true if the object is equal, false otherwise.
   */
  public boolean equals(Object obj) {
    boolean result;

    /* the object is a ServiceManager.
     * compare full names.
     */
    if (obj instanceof ServiceManager) {
      String fullName = ((ServiceManager)obj).getFullName();
      result = (m_fullName == null) ? (fullName == null) : m_fullName.equals(fullName);
    }

    /* object is not comparable.
     */
    else {
      result = false;
    }

    return result;
  }

  /**
   * Hash code of the full name, agreeing with equals.
   */
  public int hashCode() {
    return (m_fullName == null) ? 0 : m_fullName.hashCode();
  }


   
  //------------------------------------------------------------------------
  protected String getPackageNameFromClassName(String className) {
    String result;

    // "a.b.C" gives "a.b"; a name with no dot gives "".
    int index = className.lastIndexOf('.');
    if (index < 0) {
      result = "";
    }
    else {
      result = className.substring(0, index);
    }

    return result;
  }

  //----------------------------------------------------------------------------

  /** 
   * Utility Method
   * Check whether string variable is null or empty
   *
   * @param val String for checking 
   * @return boolean variable that is true when the string is null or empty
   */
  protected static final boolean isEmpty(String val) {
    return (val == null || val.trim().length() == 0);
  }
    
  //------------------------------------------------------------------------

  public int parseInt(String value, int deflt) {
    int result;
    try {
      result = Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      result = deflt;
    }
    return result;
  }


}
