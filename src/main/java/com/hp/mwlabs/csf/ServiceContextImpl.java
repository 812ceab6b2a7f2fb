package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.Agent;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.ServiceKernel;
import com.hp.mw.csf.State;

import javax.naming.directory.Attributes;
import javax.naming.event.EventDirContext;

/**
 * Implementation of a service context.
 *
 */
public class ServiceContextImpl implements ServiceContext {

    public static final String CLASS = ServiceContextImpl.class.getName();

    // Logging channel
    private LogChannel m_channel = LogChannelFactory.getChannel();

    // Service manager for this service context
    private ServiceManagerImpl m_manager = null;


    /**
     * Constructs a service context implementation for the indicated service.
     *
     * @param serviceManager the service manager for the service
     */
    public ServiceContextImpl(ServiceManagerImpl serviceManager) {
        // Every method of this class forwards to this manager, so it must not be null. No check is
        // made here; a null manager fails on first use.
        m_manager = serviceManager;
    }

    /**
     * Returns the simple name of the service.
     *
     * @return Simple name of the service.
     * @see #getFullName
     */
    public String getName() {
        return m_manager.getName();
    }

    /**
     * Returns the fully qualified name of the service.
     *
     * @return Fully qualified name of service.
     * @see #getName
     */
    public String getFullName() {
        return m_manager.getFullName();
    }

    /**
     * Returns the fully qualified name of the parent service.
     *
     * @return Fully qualified name of the parent service.
     * @see #getName
     */
    public String getFullParentName() {
        return m_manager.getFullParentName();
    }

    /**
     * Returns the kernel instance for the service.
     *
     * @return Kernel instance.
     */
    public ServiceKernel getKernel() {
        return m_manager.getServiceKernel();
    }

    /**
     * Returns the service registry for the service.
     *
     * @return Service registry context.
     */
    public EventDirContext getRegistry() {
        // Services are given the registry view from the manager's parent-safe accessor, not a
        // writable context.
        return m_manager.getParentSafeServiceRegistry();
    }

    /**
     * Acquire a service object using a name.
     *
     * @param name the name of the service
     * @return Reference to the service object.
     * @exception ServiceException if an error occurs trying to acquire the
     * requested service.
     */
    public Object acquireService(String name)
        throws ServiceException {

        return m_manager.acquireService(name);
    }

    /**
     * Acquire a service object using a class reference and service name.
     *
     * @param serviceType reference for the type of service being acquired
     * @param serviceDetail name parameter for the service
     * @param serviceAttribs attributes parameter for the service
     * @return Reference to the service object.
     * @exception ServiceException if an error occurs trying to acquire the
     * requested service.
     */
    public Object acquireService(Class serviceType, String serviceDetail, Attributes serviceAttribs)
        throws ServiceException {

        return m_manager.acquireService(serviceType, serviceDetail, serviceAttribs);
    }

    /**
     * Acquire a service object using a class reference and service identifier.
     * The identifier is passed on as its decimal string form.
     *
     * @param serviceType reference for the type of service being acquired
     * @param serviceDetail identifier parameter for the service
     * @param serviceAttribs attributes parameter for the service
     * @return Reference to the service object.
     * @exception ServiceException if an error occurs trying to acquire the
     * requested service.
     */
    public Object acquireService(Class serviceType, int serviceDetail, Attributes serviceAttribs)
        throws ServiceException {

        // The int identifier is converted to its decimal string, so 42 is passed as "42" to the
        // same manager call as the string overload.
        return m_manager.acquireService(serviceType, Integer.toString(serviceDetail), serviceAttribs);
    }

    /**
     * Release a previously acquired service.
     *
     * @param service the service handle.
     */
    public void releaseService(Object service) {
        m_manager.releaseService(service);
    }

    /**
     * Return an agent associated with the service.
     *
     * @return an agent object
     */
    public Agent getAgent() {
        return m_manager.getAgent();
    }

    /**
     * Return a logging channel instance for the service.
     *
     * @return the service's logging channel.
     */
    public LogChannel getLogChannel() {
        return m_manager.getLogChannel();
    }

    /**
     * Returns a class loader for loading classes of the service.
     *
     * @return class loader for loading classes of service.
     */
    public ClassLoader getClassLoader() {
        return m_manager.getClassLoader();
    }

    /**
     * Create a thread for a service.
     *
     * @param threadTarget target of the thread to create
     * @param threadName name of the thread to create
     * @return the service thread
     */
    public Thread createThread(Runnable threadTarget, String threadName) {
        return m_manager.createThread(threadTarget, threadName);
    }

    /**
     * Return a proxy for the ServiceContext.
     */
    public Object getContextProxy() {
        // The no-argument and one-argument forms map to separate manager methods. The one-argument
        // form does not default to this context.
        return m_manager.getContextProxy();
    }

    /**
     * Return a context proxy for the given object.
     */
    public Object getContextProxy(Object object) {
        return m_manager.getContextProxy(object);
    }

    /**
     * Initialize all child services for the service.
     *
     * @exception ServiceException if an error occurs initializing any of
     * the children.
     */
    public void initializeChildren()
        throws ServiceException {

        m_manager.initializeChildren();
    }

    /**
     * Start all child services for the service.
     *
     * @exception ServiceException if an error occurs starting any of
     * the children.
     */
    public void startChildren()
        throws ServiceException {

        m_manager.startChildren();
    }

    /**
     * Stop all child services for the service.
     *
     * @exception ServiceException if an error occurs stopping any of
     * the children.
     */
    public void stopChildren()
        throws ServiceException {

        m_manager.stopChildren();
    }

    /**
     * Destroy all child services for the service.
     *
     * @exception ServiceException if an error occurs destroying any of
     * the children.
     */
    public void destroyChildren()
        throws ServiceException {

        m_manager.destroyChildren();
    }

    /**
     * Return the access manager for the service.
     *
     * @return access manager.
     */
    public AccessManager getAccessManager() {
        return m_manager.getAccessManager();
    }

    /**
     * Returns the configuration manager for the service.
     *
     * @return Configuration manager.
     */
    public ConfigurationManager getConfigurationManager() {
        return m_manager.getConfigurationManager();
    }

    /**
     * Return a copy of the configuration.
     */
    public Configuration cloneConfiguration()
        throws ConfigurationException {

        return m_manager.cloneConfiguration();
    }

    /**
     * Modify the current configuration and return a copy of the modified
     * configuration.
     */
    public Configuration modifyConfiguration(ConfigurationModifier modifier)
        throws ConfigurationException {

        return m_manager.modifyConfiguration(modifier);
    }

    /**
     * Start the service.
     */
    public void start()
        throws ServiceException {

        // Lifecycle calls go to the manager's service-level methods. The child-level operations
        // above are separate calls and are not triggered from here.
        m_manager.startService();
    }

    /**
     * Stop the service.
     */
    public void stop()
        throws ServiceException {

        m_manager.stopService();
    }

    /**
     * Mark the service as failed.
     */
    public void fail(Throwable failure) {
        m_manager.failService(failure);
    }

    /**
     * Returns the operational state of the service.
     *
     * @return Operational state of service.
     */
    public State getState() {
        return m_manager.getState();
    }

}
