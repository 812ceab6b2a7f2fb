/*
 * Wraps a ConfigurationManager so that listener and modifier objects are replaced by proxies from
 * the ServiceContext before they reach it, and their callbacks run through those proxies. Cloning
 * takes no callback object and is forwarded unchanged.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationListener;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.ServiceContext;

import java.net.URL;

/**
* Wrap up the configuration manager to ensure that everything happens in the correct context
*/

public class SafeConfigurationManagerImpl implements ConfigurationManager {

	//
	// Members
	//

	ConfigurationManager	m_manager;
	ServiceContext			m_context;

	//
	// Constructor
	//

	public SafeConfigurationManagerImpl(ConfigurationManager manager, ServiceContext context) {
		m_manager	= manager;
		m_context	= context;
	}

	//
	// Internal methods
	//

	private Object getProxy(Object p) {
		// Every call asks the context for a new proxy; unlike the agent wrapper, nothing checks
		// whether the object is already a proxy.
		return m_context.getContextProxy(p);
	}

	//
	// [Interface] ConfigurationManager
	//

	public void addConfigurationListener(ConfigurationListener listener, URL source, Object handback, int frequency) {
		ConfigurationListener safe = (ConfigurationListener)getProxy(listener);

		m_manager.addConfigurationListener(safe, source, handback, frequency);
	}

	public void removeConfigurationListener(ConfigurationListener listener, URL source, Object handback) {
		ConfigurationListener safe = (ConfigurationListener)getProxy(listener);

		// The listener is wrapped the same way as in addConfigurationListener before removal is
		// delegated.
		m_manager.removeConfigurationListener(safe, source, handback);
	}

	public Configuration cloneConfiguration(URL source) throws ConfigurationException {
		return m_manager.cloneConfiguration(source);
	}

	public Configuration cloneConfiguration(Configuration configuration) {
		return m_manager.cloneConfiguration(configuration);
	}

	public Configuration modifyConfiguration(URL source, ConfigurationModifier modifier) {
		// The modifier is wrapped because the manager calls back into it while building the
		// returned configuration.
		ConfigurationModifier safe = (ConfigurationModifier)getProxy(modifier);

		return m_manager.modifyConfiguration(source, safe);
	}

}
