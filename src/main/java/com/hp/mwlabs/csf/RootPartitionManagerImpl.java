/*
 * Acts as a service manager tied to a KernelImpl. Frequency settings, service installation and
 * deployment documents are forwarded to the kernel, with service names prefixed by this manager's
 * name. It registers itself with the kernel's agent as an ExtendedModelMBean under a name built
 * from the embeddor's name. Kernel start, stop and destroy run on new threads, so they return
 * before the kernel work finishes. The remaining getters, together with deploy and undeploy by
 * name, only delegate to ServiceManagerImpl.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.csf.ProductDescriptorSupport;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.State;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.net.URL;
import java.util.Hashtable;

import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RootPartitionManagerImpl extends ServiceManagerImpl
{

  /**
   * Passes the kernel's manager kernel to the superclass and keeps the kernel for all forwarding
   * below.
   */
  public RootPartitionManagerImpl(KernelImpl kernel)
  {
    super(kernel.getManagerKernel(), null);
    m_kernel = kernel;
  }

  /**
   * Builds the descriptor from KernelImpl's class name and kernel.info. On any failure it logs two
   * warnings and returns null, so callers must handle a missing descriptor.
   */
  public ProductDescriptor createServiceProductDescriptor()
  {
    ProductDescriptorSupport descriptor;
    try
    {
      descriptor = new ProductDescriptorSupport(KernelImpl.CLASS, "kernel.info");
    }
    catch(Exception exception)
    {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_CANNOT_CREATE_PRODUCT_DESCRIPTOR", "kernel.info", KernelImpl.CLASS);
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, exception);
      descriptor = null;
    }
    return descriptor;
  }

  public int getDeploymentReloadFrequency()
  {
    return m_kernel.getDeploymentReloadFrequency();
  }

  public void setDeploymentReloadFrequency(int frequency)
  {
    m_kernel.setDeploymentReloadFrequency(frequency);
  }

  public int getMessageFrequency()
  {
    return m_kernel.getMessageFrequency();
  }

  public void setMessageFrequency(int frequency)
  {
    m_kernel.setMessageFrequency(frequency);
  }

  /**
   * The object name uses the embeddor's name as its domain, with keys name (this manager's full
   * name) and type csf.krnl.mgr. unregisterMBean must build the same keys to find it. Any failure
   * is only logged.
   */
  public void registerMBean()
  {
    try
    {
      Hashtable properties = new Hashtable();
      properties.put("name", getFullName());
      properties.put("type", "csf.krnl.mgr");
      ObjectName objectName = new ObjectName(m_kernel.getEmbeddor().getName(), properties);
      ExtendedModelMBean mbean = new ExtendedModelMBean(this);
      m_kernel.getAgent().registerMBean(mbean, objectName);
    }
    catch(Throwable throwable)
    {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, throwable);
    }
  }

  public void unregisterMBean()
  {
    try
    {
      Hashtable properties = new Hashtable();
      properties.put("name", getFullName());
      properties.put("type", "csf.krnl.mgr");
      ObjectName objectName = new ObjectName(m_kernel.getEmbeddor().getName(), properties);
      m_kernel.getAgent().unregisterMBean(objectName);
    }
    catch(Throwable throwable)
    {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, throwable);
    }
  }

  protected Object createServiceImplementation()
    throws ServiceException
  {
    return new RootPartitionImpl();
  }

  /**
   * Installs under the partition-qualified name, so with manager name root, web becomes root.web.
   * A name rejected by isEmpty only logs an error and nothing is thrown.
   */
  public void installService(String name, String archiveURL, String descriptorURL, String configurationURL, Integer reload, String className, String interfaces, String archives, 
      String exports, String imports)
    throws ServiceException
  {
    if(!ServiceManagerImpl.isEmpty(name))
      m_kernel.installService(getName() + "." + name, archiveURL, descriptorURL, configurationURL, reload, className, interfaces, archives, exports, imports);
    else
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_NAME_CANNOT_BE_EMPTY");
  }

  /**
   * Uses the same prefixed name as installService, so pass the short name that was installed.
   */
  public void uninstallService(String name)
    throws ServiceException
  {
    if(!ServiceManagerImpl.isEmpty(name))
      m_kernel.uninstallService(getName() + "." + name);
    else
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_NAME_CANNOT_BE_EMPTY");
  }

  /**
   * Only zip archives are accepted, and a new array is returned on each call.
   */
  public String[] getDeployableMimeTypes()
  {
    return (new String[] {
      "application/zip"
    });
  }

  /**
   * Expects a Deploy root whose element children are all Service or Partition. Names are rewritten
   * in place on the caller's document, trimmed and prefixed, so name=" web " under root becomes
   * root.web. The scan stops at the first other element and nothing is installed, but names
   * already rewritten stay changed. Errors are logged, never thrown.
   */
  public void deploy(Document document)
  {
    Element root = document.getDocumentElement();
    if(root.getTagName().equals("Deploy"))
    {
      NodeList children = root.getChildNodes();
      boolean valid = true;
      for(int index = 0; index < children.getLength() && valid; index++)
      {
        Node node = children.item(index);
        // Text and comment nodes between elements are skipped.
        if(node.getNodeType() == Node.ELEMENT_NODE)
        {
          Element child = (Element)node;
          if(child.getTagName().equals("Service") || child.getTagName().equals("Partition"))
            child.setAttribute("name", getName() + "." + child.getAttribute("name").trim());
          else
          {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_BAD_DEPLOY_ELEMENT", child.getTagName());
            valid = false;
          }
        }
      }

      if(valid)
        try
        {
          m_kernel.installServices(document);
        }
        catch(ServiceException e)
        {
          m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INSTALL_FAILED");
          m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
    } else
    {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_BAD_DEPLOY_DOCUMENT", root.getTagName());
    }
  }

  /**
   * Mirrors deploy with the same checks and in-place name prefixing, then the kernel uninstalls
   * the services; errors are only logged.
   */
  public void undeploy(Document document)
  {
    Element root = document.getDocumentElement();
    if(root.getTagName().equals("Deploy"))
    {
      NodeList children = root.getChildNodes();
      boolean valid = true;
      for(int index = 0; index < children.getLength() && valid; index++)
      {
        Node node = children.item(index);
        if(node.getNodeType() == Node.ELEMENT_NODE)
        {
          Element child = (Element)node;
          if(child.getTagName().equals("Service") || child.getTagName().equals("Partition"))
            child.setAttribute("name", getName() + "." + child.getAttribute("name").trim());
          else
          {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_BAD_UNDEPLOY_ELEMENT", child.getTagName());
            valid = false;
          }
        }
      }

      if(valid)
        try
        {
          m_kernel.uninstallServices(document);
        }
        catch(ServiceException e)
        {
          m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_UNINSTALL_FAILED");
          m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
    } else
    {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_BAD_UNDEPLOY_DOCUMENT", root.getTagName());
    }
  }

  /**
   * The kernel is reset before the inherited reload runs, so the reload starts from a reset
   * kernel.
   */
  public void reload(DeploymentDescriptor descriptor)
    throws ServiceException
  {
    m_kernel.reset();
    super.reload(descriptor);
  }

  /**
   * Returns at once. The kernel starts on a daemon thread, so that thread never keeps the JVM
   * alive, and any failure is only printed to standard error, never thrown to the caller.
   */
  public void startKernel()
    throws ServiceException
  {
    Thread thread = new Thread() {

      public void run()
      {
        try
        {
          m_kernel.startKernel();
        }
        catch(Throwable throwable)
        {
          throwable.printStackTrace();
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Follows the same pattern as startKernel, on a daemon thread.
   */
  public void stopKernel()
    throws ServiceException
  {
    Thread thread = new Thread() {

      public void run()
      {
        try
        {
          m_kernel.stopKernel();
        }
        catch(Throwable throwable)
        {
          throwable.printStackTrace();
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Unlike start and stop, this thread is not a daemon, so the JVM waits for the destroy to finish
   * before exiting.
   */
  public void destroyKernel()
    throws ServiceException
  {
    Thread thread = new Thread() {

      public void run()
      {
        try
        {
          m_kernel.destroyKernel();
        }
        catch(Throwable throwable)
        {
          throwable.printStackTrace();
        }
      }
    };
    thread.start();
  }

  /**
   * Synchronized, so starts and stops made through these methods run one at a time on this
   * instance.
   */
  public synchronized void startService()
    throws ServiceException
  {
    super.startService();
  }

  public synchronized void stopService()
    throws ServiceException
  {
    super.stopService();
  }

  public String getName()
  {
    return super.getName();
  }

  public String getFullName()
  {
    return super.getFullName();
  }

  public String getServiceImplementation()
  {
    return super.getServiceImplementation();
  }

  public State getServiceState()
  {
    return super.getServiceState();
  }

  public String getServiceFailure()
  {
    return super.getServiceFailure();
  }

  public URL getDeploymentURL()
  {
    return super.getDeploymentURL();
  }

  public URL getArchiveURL()
  {
    return super.getArchiveURL();
  }

  public URL getDescriptorURL()
  {
    return super.getDescriptorURL();
  }

  public URL getConfigurationURL()
  {
    return super.getConfigurationURL();
  }

  public int getConfigurationReloadFrequency()
  {
    return super.getConfigurationReloadFrequency();
  }

  public String getProductName()
  {
    return super.getProductName();
  }

  public String getProductVersion()
  {
    return super.getProductVersion();
  }

  public String getProductDescription()
  {
    return super.getProductDescription();
  }

  public String getProductCopyright()
  {
    return super.getProductCopyright();
  }

  public void deploy(String name, String entries[][])
  {
    super.deploy(name, entries);
  }

  public void undeploy(String name)
  {
    super.undeploy(name);
  }

  /**
   * Used as the source name in this class's log messages.
   */
  public static final String CLASS = RootPartitionManagerImpl.class.getName();
  /**
   * The kernel every forwarding method uses; it is set only in the constructor.
   */
  KernelImpl m_kernel;

}
