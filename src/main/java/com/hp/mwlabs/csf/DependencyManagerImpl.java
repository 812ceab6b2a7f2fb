/*
 * Tracks which services depend on which as a directed graph, and stops dependent services when a
 * service they rely on begins stopping. initializeManager must run before any dependency call,
 * because it creates the graph and the single shared state listener; destroyManager drops both
 * again. addDependency rejects a link that would close a cycle, records the provider-to-consumer
 * edge and attaches the listener to the provider's handle. When a watched provider reports the
 * stopping state, the listener resolves the provider by name, takes a snapshot of its consumers
 * and asks each one to stop. Methods that touch the graph are synchronized on the manager
 * instance.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.HashSetGraphCounted;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.StateEvent;
import com.hp.mw.csf.StateListener;
import com.hp.mw.csf.States;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

//==========================================================================

public class DependencyManagerImpl implements DependencyManager, Manager {
	//	------------------------------------------------------------------------

	private static final String CLASS = DependencyManagerImpl.class.getName();

	// ------------------------------------------------------------------------

	private LogChannel m_channel = LogChannelFactory.getChannel();
	/**
	 * Supplies the manager registry that the listener uses to turn an event's service name back
	 * into a ServiceManager; null before initializeManager and after destroyManager.
	 */
	private ManagerContext m_context = null;
	/**
	 * Dependency graph created in initializeManager; every dependency method dereferences it, so
	 * they may only be called between initializeManager and destroyManager.
	 */
	private HashSetGraphCounted m_graph = null;
	/**
	 * One listener instance is shared by all provider handles, so removeStateListener in
	 * removeDependency detaches the same object that addDependency attached.
	 */
	private StateListener m_stateListener = null;

	//	------------------------------------------------------------------------	

	public DependencyManagerImpl() {
	}

	//	------------------------------------------------------------------------		

	public synchronized void initializeManager(ManagerAnchor anchor,
			Configuration config) throws ServiceException {
		// Only the context is taken from the anchor; the configuration is read neither here nor in
		// reconfigureManager.
		m_context = anchor.getContext();

		// A fresh graph per initialization, so dependencies recorded before a re-initialization
		// are discarded.
		m_graph = new HashSetGraphCounted();
		m_stateListener = new StateListenerImpl();
	}

	//	------------------------------------------------------------------------		

	public void reconfigureManager(Configuration config) {
	}

	//	------------------------------------------------------------------------		

	public synchronized void destroyManager() throws ServiceException {
		m_stateListener = null;

		m_graph.clear();
		m_graph = null;

		m_context = null;
	}

	//	------------------------------------------------------------------------		

	public Object getPublicManager() {
		// The manager serves as its own public object, so callers receive this same instance
		// through the DependencyManager interface.
		return this;
	}

	//	------------------------------------------------------------------------		

	public synchronized void addDependency(ServiceManager provider,
			ServiceManager consumer) throws DependencyException {
		// a path from consumer back to provider means the new link would close a cycle
		List cycle = m_graph.findPath(consumer, provider);
		// A non-empty path from consumer to provider means the new edge would close a cycle. A
		// null or empty result means no path exists.
		if ((cycle != null) && (cycle.size() != 0)) {
			// The names are read only on this error path and passed as message arguments, provider
			// first, then consumer.
			String pname = provider.getFullName();
			String cname = consumer.getFullName();
			throw new DependencyException(CLASS, "CIRCULAR_DEPENDENCY", pname,
					cname);
		}

		// Edges run provider to consumer. getParents therefore yields providers and getChildren
		// yields consumers.
		m_graph.link(provider, consumer);
		// Attaching the listener to the provider lets its move into the stopping state reach
		// stateChanged, which then stops the consumers recorded by the link above.
		provider.getServiceHandle().addStateListener(m_stateListener);
	}

	//	------------------------------------------------------------------------		

	public synchronized void removeDependency(ServiceManager provider,
			ServiceManager consumer) {
		// Undoes both effects of addDependency: the listener attachment on the provider's handle
		// and the graph edge.
		provider.getServiceHandle().removeStateListener(m_stateListener);
		m_graph.unlink(provider, consumer);
	}

	//	------------------------------------------------------------------------		

	public synchronized void removeDependencies(ServiceManager service) {
		// Only the graph is changed here; listeners already attached to provider handles are left
		// as they are.
		m_graph.remove(service);
	}

	//	------------------------------------------------------------------------		

	public synchronized Iterator getProvidersTo(ServiceManager sm) {
		// Parents are copied into a new list while the lock is held, so the returned iterator
		// never walks the graph's own structure; a null iterator from the graph yields an empty
		// iterator rather than null.
		ArrayList iterationResult = new ArrayList();
		Iterator iter = m_graph.getParents(sm);
		if (iter != null) {
			while (iter.hasNext())
				iterationResult.add(iter.next());
		}

		return iterationResult.iterator();
	}

	//	------------------------------------------------------------------------		

	public synchronized Iterator getConsumersOf(ServiceManager sm) {
		// Same snapshot approach for consumers; stateChanged relies on this copy so it can stop
		// each consumer while iterating without holding the manager's lock.
		ArrayList result = new ArrayList();
		Iterator iter = m_graph.getChildren(sm);
		if (iter != null) {
			while (iter.hasNext())
				result.add(iter.next());
		}

		return result.iterator();
	}

	//	------------------------------------------------------------------------		

	public class StateListenerImpl implements StateListener {
		/**
		 * Shadows the outer CLASS so that log entries from the listener carry the listener's class
		 * name.
		 */
		private final String CLASS = StateListenerImpl.class.getName();

		public void stateChanged(StateEvent event) {
			Object src = event.getSource();
			// Only a transition into the stopping state triggers work, and only when the event
			// source is a service name string.
			if ((event.getNewState() == States.STATE_STOPPING) && (src != null)
					&& (src instanceof String)) {
				String service = (String) src;
				try {
					// The registry resolves the name to the provider's ServiceManager, which is
					// then the key used to fetch its consumers from the graph.
					ServiceManager sm = (ServiceManager) m_context
							.getManagerRegistry().lookup(service);
					Iterator iter = getConsumersOf(sm);

					while ((iter != null) && (iter.hasNext())) {
						ServiceManager consumer = (ServiceManager) iter.next();
						try {
							// Consumers are stopped one at a time; a ServiceException is logged
							// with the consumer and provider names, and the loop goes on to the
							// next consumer.
							consumer.stopService();
						} catch (ServiceException e) {
							m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
									"MSG_FAILED_TO_STOP_CONSUMER", consumer
											.getFullName(), sm.getFullName());

							m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);

						}
					}
				} catch (NamingException error) {
					// service not found in the registry: no consumers to stop
				}
			}
		}
	}
}
