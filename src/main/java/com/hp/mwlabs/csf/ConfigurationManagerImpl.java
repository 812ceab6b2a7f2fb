/*
 * Keeps one master per configuration URL and the set of monitors that poll those URLs on a shared
 * timer. Masters are created on demand by listener registration, cloning and modification, so
 * every path for the same URL shares one master and its timestamps. initializeManager must run
 * first, because it creates the timer and collections; destroyManager cancels the timer and drops
 * them.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationListener;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.ServiceException;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

public class ConfigurationManagerImpl
implements ConfigurationManager, Manager
{
    static public final String CLASS = ConfigurationManagerImpl.class.getName();

    private LogChannel m_channel = LogChannelFactory.getChannel();

    /** Timer for scheduling monitors. */

    private Timer m_timer;

    /** Maps configuration URLs to masters. */

    private Map m_masters;

    /** Monitors. */

    private Set m_monitors;

    /*
     * @see Manager.
     */

    public void initializeManager(ManagerContext context, Configuration config)
    throws ServiceException
    {
        // A daemon timer, so pending monitor checks do not keep the JVM running.
        m_timer = new Timer(true);
        m_masters = new HashMap();
        m_monitors = new HashSet();
    }

    /*
     * @see Manager.
     */

    public synchronized void initializeManager(ManagerAnchor anchor, Configuration config)
    throws ServiceException
    {
        // This overload creates a non-daemon timer, whose thread keeps the JVM alive until
        // destroyManager cancels it.
        m_timer = new Timer();
        m_masters = new HashMap();
        m_monitors = new HashSet();
    }

    /**
     * Reconfiguration is not supported.
     */

    public synchronized void reconfigureManager(Configuration config)
    {
        // Always throws; configuration cannot change after initialization.
        throw new UnsupportedOperationException();
    }

    /*
     * @see Manager
     */

    public synchronized void destroyManager()
    throws ServiceException
    {
        // The null checks let destroyManager run twice or before initialization; cancelling the
        // timer discards all scheduled monitor tasks.
        if (m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }

        if (m_masters != null)
        {
            m_masters.clear();
            m_masters = null;
        }

        if (m_monitors != null)
        {
            m_monitors.clear();
            m_monitors = null;
        }
    }

    /*
     * @see Manager.
     */

    public synchronized Object getPublicManager()
    {
        return this;
    }

    /*
     * @see ConfigurationManager.
     */

    public synchronized void addConfigurationListener(
        ConfigurationListener listener,
        URL url,
        Object handback,
        int frequency)
    {
        // Frequency is in seconds: the monitor schedules every frequency * 1000 ms, so 30 gives a
        // check every 30000 ms. Zero or negative registers nothing, silently.
        if (frequency > 0)
        {
            // URLs are compared with URL.equals as map keys, so one master serves every listener,
            // clone and modify for the same URL.
            ConfigurationManagerMaster master = (ConfigurationManagerMaster) m_masters.get(url);

            if (master == null)
            {
                master = new ConfigurationManagerMaster(url);

                m_masters.put(url, master);
            }

            // The monitor reads the starting timestamp and schedules itself on the timer in its
            // constructor.
            ConfigurationManagerMonitor monitor =
                new ConfigurationManagerMonitor(
                    listener,
                    master,
                    handback,
                    frequency,
                    m_timer);

            // Each call adds a new monitor, so registering the same listener and URL twice gives
            // two monitors and two notifications per change.
            m_monitors.add(monitor);

            m_channel.debug(CLASS, "MSG_URL_MONITOR", url, new Integer(frequency));
        }
    }

    /*
     * @see ConfigurationManager.
     */

    public synchronized void removeConfigurationListener(
        ConfigurationListener listener,
        URL url,
        Object handback)
    {
        // Matches are gathered first and removed after the loop, so the set is not changed while
        // it is being iterated.
        List doomed = new ArrayList();

        for (Iterator i = m_monitors.iterator(); i.hasNext(); )
        {
            ConfigurationManagerMonitor monitor = (ConfigurationManagerMonitor) i.next();

            // Listeners are matched by identity; a null url or handback matches any, so (listener,
            // null, null) removes every monitor of that listener.
            if (monitor.getListener() != listener)
            {
                continue;
            }

            if (url != null)
            {
                if (!url.equals(monitor.getURL()))
                {
                    continue;
                }
            }

            if (handback != null)
            {
                if (!handback.equals(monitor.getHandback()))
                {
                    continue;
                }
            }

            // Destroying cancels the monitor's timer task so it stops polling before it leaves the
            // set.
            monitor.destroy();

            doomed.add(monitor);
        }

        m_monitors.removeAll(doomed);
    }

    /*
     * @see ConfigurationManager.
     */

    public Configuration cloneConfiguration(Configuration config)
    {
        // Only configs made by this package can be cloned; any other Configuration throws
        // ClassCastException. The copy runs under the source's own lock, not this manager's.
        return new ConfigurationManagerConfig((ConfigurationManagerConfig) config);
    }

    /*
     * @see ConfigurationManager.
     */

    public Configuration cloneConfiguration(URL url)
    {
        ConfigurationManagerMaster master;

        // Only the map lookup holds the manager's monitor; the clone is made outside it.
        synchronized (this)
        {
            master = (ConfigurationManagerMaster) m_masters.get(url);

            if (master == null)
            {
                master = new ConfigurationManagerMaster(url);

                m_masters.put(url, master);
            }
        }

        // Returns a fresh config with the master's current timestamp and an empty cache; content
        // loads on first access.
        return master.cloneConfiguration();
    }

    /*
     * @see ConfigurationManager.
     */

    public Configuration modifyConfiguration(
        URL url,
        ConfigurationModifier modifier)
    {
        ConfigurationManagerMaster master;

        synchronized (this)
        {
            master = (ConfigurationManagerMaster) m_masters.get(url);

            if (master == null)
            {
                master = new ConfigurationManagerMaster(url);

                m_masters.put(url, master);
            }
        }

        // The config is returned even when the modifier failed or declined to store.
        return master.modifyConfiguration(modifier);
    }
}
