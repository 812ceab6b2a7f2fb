package com.hp.mwlabs.csf;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.PolymorphicInvocationHandler;
import com.hp.mw.csf.ServiceRuntimeException;
import com.hp.mw.csf.States;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

/**
 * Service invoker for service "facades". Extends the polymorphic invocation handler, and
 * adds service manager context and classloader.
 */

public class ServiceInvocationHandler extends PolymorphicInvocationHandler
{
	public static final String CLASS = ServiceInvocationHandler.class.getName() ;
	
	private ServiceManager m_manager ;
	private Map m_context ;
	private ClassLoader m_loader ;
	private Set m_services ;

	/**
	 * Creates invocation handler given service manager and facade's class list.
	 */
	public ServiceInvocationHandler
		( ServiceManager manager
		, Map            context
		, ClassLoader    loader
		, Class[]        classes
		, Object[]       delegates
		, Set            services
		)
	{
		super(classes,delegates) ;
		
		m_manager  = manager  ;
		m_context  = context  ;
		m_loader   = loader   ;
		m_services = services ;
	}

	/**
	 * Creates invocation handler given service manager and facades binding.
	 */
	public ServiceInvocationHandler(ServiceManager manager, Map context, ClassLoader loader, Map bindings, Set services)
	{
		super(bindings) ;

		m_manager  = manager  ;
		m_context  = context  ;
		m_loader   = loader   ;
		m_services = services ;
	}

	/** 
	 * Dispatch method invocation:
	 * Validate runtime state, then setup service context.
	 */
	public final Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable
	{
		// The running-state check applies only when the method's declaring interface is in the
		// services set. With a null set, every call is dispatched whatever the manager's state.
		if ( !m_manager.getState().equals(States.STATE_RUNNING) && m_services != null && m_services.contains(method.getDeclaringClass()) )
		{
			throw new ServiceRuntimeException(CLASS, 100, method.getName(), method.getDeclaringClass().getName(), m_manager.getFullName(), m_manager.getState()) ;
		}

		Thread            thread = Thread.currentThread() ;
		ClassLoader currentLoader = thread.getContextClassLoader() ;
		
		// The service class loader and context layer are put in place before the delegate runs.
		// The finally block undoes them in reverse order, so the caller's loader comes back even
		// when the delegate throws.
		thread.setContextClassLoader(m_loader);
		
		ThreadContextManager.pushContextLayer(this,m_context) ;
		
		try
		{
			return super.invoke(proxy, method, arguments);
		}
		finally
		{
			ThreadContextManager.popContextLayer(this) ;
			
			thread.setContextClassLoader(currentLoader);
		}
	}

}
