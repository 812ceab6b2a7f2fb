/*
 * Ties one Manager to the kernel: it gives the manager a context backed by the kernel, loads the
 * manager's own configuration, and passes later changes of that configuration on to it. initialize
 * reads an optional location and reload value from the deployment configuration, clones the
 * configuration found there, registers the anchor as a listener and then calls initializeManager.
 * configurationModified forwards each change to reconfigureManager. destroy unregisters the
 * anchor, destroys the manager and drops every reference.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationListener;
import com.hp.mw.csf.ServiceException;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public
class ManagerAnchor
   implements ConfigurationListener {

    // Public Constants --------------------------------------------------------

    public static final String CLASS = ManagerAnchor.class.getName();

    // Private Members ---------------------------------------------------------

    private LogChannel m_channel;

    private KernelImpl m_kernel;

    private ManagerContext m_context;

    private Manager m_manager;

    private Configuration m_deploymentConfiguration;

    private String m_tagName;

    private String m_url;

    /**
     * Reload value passed along with the listener registration; it is 0 unless the deployment
     * configuration supplies a non-negative number.
     */
    private int m_reload;

    // Constructors ------------------------------------------------------------

    public ManagerAnchor(KernelImpl kernel, Manager manager,
        Configuration deploymentConfiguration, String tagName, String url) {

        m_channel = LogChannelFactory.getChannel();
        m_kernel = kernel;
        m_context = new ManagerContextImpl(kernel);
        m_manager = manager;
        m_deploymentConfiguration = deploymentConfiguration;
        m_tagName = tagName;
        // Default location, which a non-blank url attribute in the deployment configuration
        // overrides.
        m_url = url;
    }

    // Public Methods ----------------------------------------------------------

    public ManagerContext getContext() {
        return m_context;
    }

    public Manager getManager() {
        return m_manager;
    }

    public String getURL() {
        return m_url;
    }

    public int getReload() {
        return m_reload;
    }

    public void initialize() throws ServiceException {

        Configuration configuration = null;

        if (m_deploymentConfiguration != null) {

            // Uses the first element with the tag name anywhere under the root and, inside it, the
            // first Configuration element.
            if (m_tagName != null) {
                Element root = m_deploymentConfiguration.getDocumentElement();
                if (root != null) {
                    NodeList list = root.getElementsByTagName(m_tagName);
                    if (list.getLength() > 0) {
                        list = ((Element) list.item(0)).getElementsByTagName
                            ("Configuration");
                        if (list.getLength() > 0) {
                            Element element = (Element) list.item(0);
                            String url =
                                element.getAttribute("url");
                            // A blank or missing url attribute keeps the location passed to the
                            // constructor.
                            if (url.trim().length() > 0) {
                                m_url = url.trim();
                            }
                            try {
                                // Examples: "30" gives 30 and "-5" is clamped to 0; a missing
                                // attribute reads as an empty string, fails to parse and also
                                // gives 0.
                                m_reload = Math.max(0, Integer.parseInt
                                    (element.getAttribute("reload").trim()));
                            } catch (NumberFormatException exception) {
                                m_reload = 0;
                            }
                        }
                    }
                }
            }

            // Without a location, or when the location is malformed, the manager is initialized
            // with a null configuration.
            if (m_url != null) {
                try {
                    // The same resolved URL is used both for the copy and for the listener
                    // registration.
                    URL url = m_deploymentConfiguration.getRelativeURL(m_url);
                    configuration =
                        m_kernel.getConfigurationManager().cloneConfiguration(url);
                    // Registers for changes at that URL, which is how later modifications reach
                    // configurationModified.
                    m_kernel.getConfigurationManager().addConfigurationListener(
                        this, url, null, m_reload);
                } catch (MalformedURLException exception) {
                    // The malformed URL is only logged; initialization still goes on.
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
                }
            }

        }

        // Runs even when no configuration was found; a ServiceException from the manager
        // propagates to the caller.
        m_manager.initializeManager(this, configuration);
    }

    public void destroy() throws ServiceException {
        // Unregistering first means change notifications stop before the manager is torn down.
        m_kernel.getConfigurationManager().removeConfigurationListener
            (this, null, null);
        m_manager.destroyManager();
        // From here on, getContext and getManager return null.
        m_kernel = null;
        m_context = null;
        m_manager = null;
        m_deploymentConfiguration = null;
    }

    // ConfigurationListener Implementation ------------------------------------

    public void configurationModified(Configuration configuration,
        Object state) {

        try {
            // Failures are logged and not passed back to the notifier.
            m_manager.reconfigureManager(configuration);
        } catch (ServiceException exception) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
        }
    }

}
