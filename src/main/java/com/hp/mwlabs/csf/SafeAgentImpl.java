/*
 * Implements Agent by forwarding to an MBeanServer, but an MBean object or notification listener
 * object handed in is first passed through getProxy. getProxy swaps it for a context proxy from
 * the ServiceManagerImpl unless it already is a proxy whose handler is a ServiceInvocationHandler.
 * The createMBean variants instantiate through the server and then go through registerMBean, so
 * created objects get the same wrapping as registered ones. The names of MBeans registered here
 * are kept in a set guarded by its own lock, so unregisterMBeans can remove them all later. Every
 * other call is passed straight to the server unchanged.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Agent;

import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
* Create an MBeanServer that will wrap any listener that is added
*/

public class SafeAgentImpl implements Agent {

	//
	// Members
	//

	private MBeanServer		m_agent;
	/**
	 * Supplies the context proxies used by getProxy and, at construction, the service kernel whose
	 * embeddor name is read.
	 */
	private ServiceManagerImpl	m_manager;
	private String			m_domainName;
	/**
	 * Raw set of ObjectName values registered through this agent and not yet unregistered; every
	 * access synchronizes on the set itself.
	 */
	private Set				m_names;

	//
	// Constructor
	//

	/**
	* Create a 'safe' agent implementation that ensures service
	* call backs execute in the correct context
	*
	* @param agent	The MBeanServer to delegate to
	*/
	public SafeAgentImpl(MBeanServer agent, ServiceManagerImpl manager) {
		m_agent		= agent;
		m_manager	= manager;
		m_names		= new HashSet();

		// Read once here; the manager passed in must be non-null and must already have a service
		// kernel.
		m_domainName = m_manager.getServiceKernel().getEmbeddorName();
	}

	//
	// Instance methods
	//

	public Object instantiate(String className) throws ReflectionException,
													   MBeanException
	{
		// Plain instantiation is not wrapped; wrapping happens only when an object is registered.
		return m_agent.instantiate(className);
	}

	public Object instantiate(String className, ObjectName loaderName) throws ReflectionException,
																			  MBeanException,
																			  InstanceNotFoundException
	{
		return m_agent.instantiate(className, loaderName);
	}

	public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException,
									MBeanException
	{
		return m_agent.instantiate(className, params, signature);
	}

	public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException,
										  MBeanException,
										  InstanceNotFoundException
	{
		return m_agent.instantiate(className, loaderName, params, signature);
	}

	public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
			 InstanceAlreadyExistsException,
			 MBeanRegistrationException,
			 MBeanException,
			 NotCompliantMBeanException
	{
		// Routing through this class's registerMBean rather than the server's createMBean is what
		// wraps the new object and records its name.
		return registerMBean(m_agent.instantiate(className), name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException,
							  InstanceAlreadyExistsException,
							  MBeanRegistrationException,
							  MBeanException,
							  NotCompliantMBeanException,
							  InstanceNotFoundException
	{
		return registerMBean(m_agent.instantiate(className, loaderName), name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException,
											 InstanceAlreadyExistsException,
											 MBeanRegistrationException,
											 MBeanException,
											 NotCompliantMBeanException
	{
		return registerMBean(m_agent.instantiate(className, params, signature), name);
	}

	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException,
											   InstanceAlreadyExistsException,
											   MBeanRegistrationException,
											   MBeanException,
											   NotCompliantMBeanException,
											   InstanceNotFoundException
	{
		return registerMBean(m_agent.instantiate(className, loaderName, params, signature), name);
	}

	public ObjectInstance registerMBean(Object object, ObjectName name) throws InstanceAlreadyExistsException,
								MBeanRegistrationException,
								NotCompliantMBeanException
	{
		// The proxy is built before the name check, so it is discarded if the check rejects the
		// name.
		Object proxy = getProxy(object);

		try {
			checkMBeanName(name);
		}
		catch (MalformedObjectNameException x) {
			// Interface registerMBean does not declare MalformedObjectNameException, so a rejected
			// name surfaces as a registration failure carrying the original cause.
			throw new MBeanRegistrationException(x, x.getLocalizedMessage());
		}
		
		// The proxy, not the caller's object, is what the server holds; calls made through the
		// server reach the object via the proxy.
		ObjectInstance instance = m_agent.registerMBean(proxy, name);

		// The name is recorded only after the server accepted the registration; if registerMBean
		// throws, nothing is added.
		synchronized (m_names) {
			m_names.add(name);
		}

		return instance;
	}

	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException,
														 MBeanRegistrationException
	{
		// Runs before the set update, so if the server throws, the name stays in the set and
		// unregisterMBeans will retry it.
		m_agent.unregisterMBean(name);

		synchronized (m_names) {
			m_names.remove(name);
		}
	}

	/**
	 * Removes every MBean this agent registered, and its name from the set; a name whose MBean
	 * could not be removed stays for the next call.
	 */
	public void unregisterMBeans() {
		// Holds the same lock as registerMBean and unregisterMBean, so no name is added or removed
		// while the set is walked.
		synchronized (m_names) {
			for (Iterator i=m_names.iterator(); i.hasNext();) {
				ObjectName name = (ObjectName)i.next();

				try {
					// Removal goes through the iterator; calling m_names.remove inside this loop
					// would make the iterator throw ConcurrentModificationException.
					m_agent.unregisterMBean(name);
					i.remove();
				}
				catch (InstanceNotFoundException x) {
					// Ignore
					i.remove();
				}
				catch (Exception x) {
					// Any other failure is only printed; the name is kept and the loop goes on
					// with the remaining names.
					x.printStackTrace();
				}
			}
		}
	}

	/**
	 * Queries, attribute access and invocation pass straight through; they act on objects already
	 * registered, so nothing new is wrapped.
	 */
	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException
	{
		return m_agent.getObjectInstance(name);
	}

	public Set queryMBeans(ObjectName name, QueryExp expression)
	{
		return m_agent.queryMBeans(name, expression);
	}

	public Set queryNames(ObjectName name, QueryExp expression)
	{
		return m_agent.queryNames(name, expression);
	}

	public boolean isRegistered(ObjectName name)
	{
		return m_agent.isRegistered(name);
	}

	public Integer getMBeanCount()
	{
		return m_agent.getMBeanCount();
	}

	public Object getAttribute(ObjectName name, String key) throws MBeanException,
									  AttributeNotFoundException,
									  InstanceNotFoundException,
									  ReflectionException
	{
		return m_agent.getAttribute(name, key);
	}

	public AttributeList getAttributes(ObjectName name, String[] keys) throws InstanceNotFoundException,
									   ReflectionException
	{
		return m_agent.getAttributes(name, keys);
	}

	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
									  AttributeNotFoundException,
									  InvalidAttributeValueException,
									  MBeanException,
									  ReflectionException
	{
		m_agent.setAttribute(name, attribute);
	}

	public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException,
																						 ReflectionException
	{
		return m_agent.setAttributes(name, attributes);
	}

	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException,
								 MBeanException,
								 ReflectionException
	{
		return m_agent.invoke(name, operationName, params, signature);
	}

	public String getDefaultDomain()
	{
		return m_agent.getDefaultDomain();
	}

	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object object) throws InstanceNotFoundException
	{
		// An object listener is wrapped so that notifications are delivered through the context
		// proxy.
		listener = (NotificationListener)getProxy(listener);

		m_agent.addNotificationListener(name, listener, filter, object);
	}

	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object object) throws InstanceNotFoundException
	{
		// A listener given by ObjectName is an MBean the server resolves itself, so there is no
		// object here to wrap.
		m_agent.addNotificationListener(name, listener, filter, object);
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException,
																  ListenerNotFoundException
	{
		// The server holds the proxy that addNotificationListener registered; the same proxy is
		// looked up here.
		listener = (NotificationListener)getProxy(listener);

		m_agent.removeNotificationListener(name, listener);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException,
																ListenerNotFoundException
	{
		m_agent.removeNotificationListener(name, listener);
	}

	public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException,
														  IntrospectionException,
														  ReflectionException
	{
		return m_agent.getMBeanInfo(name);
	}

	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException
	{
		return m_agent.isInstanceOf(name, className);
	}

	/**
	 * Deserialization and class loader lookups are delegated unchanged.
	 */
	public ObjectInputStream deserialize(ObjectName name, byte[] data) throws InstanceNotFoundException,
															  OperationsException
	{
		return m_agent.deserialize(name, data);
	}

	public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException,
															 ReflectionException
	{
		return m_agent.deserialize(className, data);
	}

	public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data) throws InstanceNotFoundException,
															    OperationsException,
															    ReflectionException
	{
		return m_agent.deserialize(className, loaderName, data);
	}

	public String[] getDomains()
	{
		return m_agent.getDomains();
	}

	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object object) throws InstanceNotFoundException,
																  ListenerNotFoundException
	{
		// Wrapped as in the other object-listener removal so that the server is asked about the
		// object it was given when the listener was added.
		listener = (NotificationListener)getProxy(listener);

		m_agent.removeNotificationListener(name, listener, filter, object);
	}

	public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object object) throws InstanceNotFoundException,
																ListenerNotFoundException
	{
		m_agent.removeNotificationListener(name, listener, filter, object);
	}

	/**
	 * Class loader lookups go straight to the server.
	 */
	public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException
	{
		return m_agent.getClassLoader(loaderName);
	}

	public ClassLoader getClassLoaderFor(ObjectName name) throws InstanceNotFoundException
	{
		return m_agent.getClassLoaderFor(name);
	}

	public ClassLoaderRepository getClassLoaderRepository()
	{
		return m_agent.getClassLoaderRepository();
	}

	//
	// Internal methods
	//

	/**
	* Hook for validating MBean names; accepts every name by default
	*/
	protected void checkMBeanName(ObjectName name) throws MalformedObjectNameException {
	}

	private Object getProxy(Object listener) {
		// The isProxyClass test runs first because getInvocationHandler throws
		// IllegalArgumentException for objects that are not proxies. A null argument throws
		// NullPointerException at getClass. An object that is already a proxy with a
		// ServiceInvocationHandler comes back unchanged, so wrapping an already wrapped listener
		// does not add a second layer.
		if (!Proxy.isProxyClass(listener.getClass()) || !(Proxy.getInvocationHandler(listener) instanceof ServiceInvocationHandler))
			listener = m_manager.getContextProxy(listener);
		
		return listener;
	}

}
