/*
 * Runs a kernel as a service driven by start, pause, continue and stop callbacks. The static block
 * sets process-wide URL and JNDI settings once, when the class loads. serviceStart builds the log
 * handler and writer, creates the kernel, passes it this embeddor, the name, the log handler and
 * the deployment URL, then initializes and starts it. Each kernel step acts only when the kernel
 * reports the matching state, and after each step it calls an empty protected hook that a subclass
 * can override. serviceStop stops and destroys the kernel, then destroys the log writer even if
 * that fails.
 */
package com.hp.mwlabs.csf.embeddors.windows.service;

import com.hp.mw.common.net.DefaultURLStreamHandlerFactory;
import com.hp.mw.common.util.ClassUtils;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogHandlerFactory;
import com.hp.mw.common.util.logging.MutableLogHandler;
import com.hp.mw.csf.Embeddor;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.States;
import com.hp.mwlabs.common.util.logging.BundleLogMessageFormat;
import com.hp.mwlabs.common.util.logging.FlowLogMessageFormat;
import com.hp.mwlabs.common.util.logging.LogHandlerImpl;
import com.hp.mwlabs.csf.DefaultLogWriter;
import com.hp.mwlabs.security.auditing.AuditLogMessageFormat;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Context;

public class Server implements Embeddor
{
  // Define our class name
  static final public String CLASS = Server.class.getName();
  
  static
  {
    // Install the default stream handler factory
    URL.setURLStreamHandlerFactory(new DefaultURLStreamHandlerFactory());
    
    // Setup JNDI for URL-based context factories
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.hp.mwlabs.common.naming.spi.GenericDirContextFactory");
    System.setProperty(Context.URL_PKG_PREFIXES, "com.hp.mwlabs.common.naming.spi.url");
    
    // Affects only the thread that loads this class, pointing its context loader at the loader
    // that loaded Server.
    Thread.currentThread().setContextClassLoader(ClassUtils.getClassLoader(Server.class));
  }
  
  public static final String DEFAULT_DEPLOYMENT_FILE = "default.deploy";
  
  private String m_name = null;
  private String m_deploymentURL = null;
  private ProductDescriptor m_productDescriptor = null;
    
  private MutableLogHandler m_logHandler;
  private DefaultLogWriter m_logWriter;
  private LogChannel m_channel;
  private Kernel m_kernel;
    
  public void setName(String name) { m_name = name; }
  /**
   * The resource fallback, defaulting to "CSF", is looked up on each call and never stored in
   * m_name.
   */
  public String getName()
  {
    String name = m_name;
    
    if (name == null)
      name = ResourceManager.getString(CLASS, "default.embeddorName", "CSF");
    
    return name;
  }
  
  public void setDeploymentURL(String deploymentURL) { m_deploymentURL = deploymentURL; }
  /**
   * Resolution order is the explicit value, then the "default.deploymentURL" resource, then
   * <com.hp.product.home>/config/default.deploy if the directories and file all exist; otherwise
   * null is returned.
   */
  public String getDeploymentURL()
  {
    String deploymentURL = m_deploymentURL;
    
    if (deploymentURL == null)
    {
      deploymentURL = ResourceManager.getString(CLASS, "default.deploymentURL", null);
      
      if (deploymentURL == null)
      {
        // check home property for location of default deployment file...
        String homePath = System.getProperty("com.hp.product.home");
        
        if (homePath != null)
        {
          File home = new File(homePath);
          
          if (home.isDirectory())
          {
            File config = new File(home, "config");
            
            if (config.isDirectory())
            {
              File defaultDeployment = new File(config, DEFAULT_DEPLOYMENT_FILE);
              
              if (defaultDeployment.isFile())
              {
                try
                {
                  deploymentURL = defaultDeployment.toURL().toString();
                }
                catch (MalformedURLException error)
                {
                  deploymentURL = "file:///" + System.getProperty("user.dir") + File.separatorChar + DEFAULT_DEPLOYMENT_FILE;
                }
              }
            }
          }
        }
      }
    }
    else
    {
      // Convert the deploymentURL to a file URL if it names an existing file...
      File file = new File(deploymentURL);
      
      if (file.isFile())
      {
        try
        {
          deploymentURL = file.toURL().toString();
        }
        catch (MalformedURLException error)
        {
          // Backslashes are turned into forward slashes so a Windows path forms a valid URL path.
          deploymentURL = "file:///" + file.getAbsolutePath().replace('\\', '/');
        }
      }
    }
    
    return deploymentURL;
  }
  
  public ProductDescriptor getProductDescriptor()
  {
    // Created on first call and cached, so every later call returns the same descriptor.
    if (m_productDescriptor == null)
      m_productDescriptor = new ProductDescriptorSupport(CLASS, "service.info");
    
    return m_productDescriptor;
  }
  
  public void serviceStart()
    throws Throwable
  {
    try
    {
      // create default log handler...
      m_logHandler = new LogHandlerImpl();
      LogHandlerFactory.setHandler(m_logHandler);
      
      // create default writer
      m_logWriter = new DefaultLogWriter();
      // The writer gets three formats under the keys $DEFAULT$, $FLOW$ and $AUDIT$, then it is
      // registered and added to the handler under its own name.
      m_logWriter.registerMessageFormat("$DEFAULT$", new BundleLogMessageFormat());
      m_logWriter.registerMessageFormat("$FLOW$", new FlowLogMessageFormat());
      m_logWriter.registerMessageFormat("$AUDIT$", new AuditLogMessageFormat());
      m_logHandler.registerWriter(m_logWriter);
      m_logHandler.addWriter(m_logWriter.getName(), "");
      
      m_channel = m_logHandler.getChannel("server");
      
      // The class named by "default.kernelImpl" needs a public no-argument constructor and must
      // implement Kernel, or the cast fails.
      m_kernel = (Kernel)Class.forName(ResourceManager.getString(CLASS, "default.kernelImpl", "com.hp.mwlabs.csf.KernelImpl")).newInstance();
      m_kernel.setEmbeddor(this);
      m_kernel.setName(getName());
      m_kernel.setLogHandler(m_logHandler);
      m_kernel.setDeploymentURL(new URL(getDeploymentURL()));
      
      // Initialize must come first, because startKernel does nothing unless the kernel is in
      // STATE_READY.
      initializeKernel();
      startKernel();
    }
    catch (Throwable error)
    {
      throw error;
    }
  }
  
  public void servicePause()
    throws Throwable
  {
    // Does nothing unless the kernel reports STATE_RUNNING.
    stopKernel();
  }
  
  public void serviceContinue()
    throws Throwable
  {
    // Has an effect only if the kernel reports STATE_READY after the pause.
    startKernel();
  }
  
  public void serviceStop()
    throws Throwable
  {
    try
    {
      stopKernel();
      destroyKernel();
    }
    finally
    {
      // m_logWriter is set only in serviceStart, so this needs serviceStart to have got past
      // creating the writer.
      m_logWriter.destroy();
    }
  }
  
  public final void initializeKernel()
    throws Throwable
  {
    // In any state other than STATE_CREATED, and with no kernel, the call does nothing.
    if (m_kernel != null && m_kernel.getState().equals(States.STATE_CREATED))
    {
      m_kernel.initializeKernel();
      handleKernelInitialized();
    }
  }
  
  public final void startKernel()
    throws Throwable
  {
    if (m_kernel != null && m_kernel.getState().equals(States.STATE_READY))
    {
      m_kernel.startKernel();
      handleKernelStarted();
    }
  }
  
  public final void stopKernel()
    throws Throwable
  {
    if (m_kernel != null && m_kernel.getState().equals(States.STATE_RUNNING))
    {
      m_kernel.stopKernel();
      handleKernelStopped();
    }
  }
  
  public final void destroyKernel()
    throws Throwable
  {
    try
    {
      if (m_kernel != null)
      {
        // A failure while stopping is ignored so that destroyKernel is still called.
        try { stopKernel(); } catch (Throwable error) {} 
        m_kernel.destroyKernel();
        
        handleKernelDestroyed();
      }
    }
    finally
    {
      // Cleared even if destroy throws, so later state-guarded calls do nothing.
      m_kernel = null;
    }
  }
  
  /**
   * No method in Server calls this hook, unlike the four protected hooks below, each of which runs
   * after its kernel step succeeds.
   */
  public void handleKernelCreated()
    throws Exception
  {
  }
  
  protected void handleKernelInitialized()
    throws Exception
  {
  }
  
  protected void handleKernelStarted()
    throws Exception
  {
  }
  
  protected void handleKernelStopped()
    throws Exception
  {
  }

  protected void handleKernelDestroyed()
    throws Exception
  {
  }
}
