package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.ConfigurationListener;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task that polls a master and notifies its listener when the URL's timestamp increases.
 */
class ConfigurationManagerMonitor extends TimerTask
{
    static public final String CLASS = ConfigurationManagerMonitor.class.getName();

    private LogChannel m_channel = LogChannelFactory.getChannel();

    /** Listener to notify when modified. */

    private ConfigurationListener m_listener;

    /** Configuration manager for monitored configuration. */

    private ConfigurationManagerMaster m_master;

    /** Monitor frequency. */

    private int m_frequency;

    /** Current timestamp. */

    private long m_timestamp;

    /** Listener handback object. */

    private Object m_handback;

    /** Timer for scheduling task. */

    private Timer m_timer;

    /** Class loader in which to notify listener. */

    private ClassLoader m_classLoader;

    /** The monitor is active. */

    private boolean m_active;

    /** Task running the monitor once setFrequency has replaced its schedule. */

    private TimerTask m_task;

    /**
     * Construct a monitor.
     */

    public ConfigurationManagerMonitor(
        ConfigurationListener listener,
        ConfigurationManagerMaster master,
        Object handback,
        int frequency,
        Timer timer)
    {
        m_listener = listener;

        m_master = master;
        // The baseline timestamp is taken now, so a first run notifies only about changes made
        // after registration.
        m_timestamp = m_master.reload(0);
        m_handback = handback;
        m_frequency = frequency;
        m_timer = timer;

        // The registering thread's context class loader is kept so the listener runs with the same
        // loader.
        m_classLoader = Thread.currentThread().getContextClassLoader();

        m_active = true;

        // Frequency is in seconds; multiplying by 1000 overflows int above about 2,147,483
        // seconds.
        m_timer.schedule(this, frequency * 1000, frequency * 1000);
    }

    /**
     * Destroy the monitor.
     */

    public synchronized void destroy()
    {
        cancel();

        if (m_task != null)
        {
            m_task.cancel();
        }

        m_active = false;
        m_listener = null;
        m_master = null;
        m_handback = null;
        m_timer = null;
        m_classLoader = null;
    }

    /*
     * @see TimerTask.
     */

    synchronized public void run()
    {
        if (!m_active)
        {
            return;
        }

        ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(m_classLoader);

        try
        {
            // Passing the frequency as interval skips a recheck if another monitor on this master
            // checked within the last period.
            long timestamp = m_master.reload(m_frequency);

            // The manager's own store is not a change to report.
            if (timestamp > m_timestamp && timestamp != m_master.getStoreTimestamp())
            {
                m_timestamp = timestamp;

                m_channel.debug(CLASS, "MSG_URL_NOTIFY", m_master.getURL(), new Long(timestamp));

                m_listener.configurationModified(m_master.cloneConfiguration(), m_handback);
            }
        }
        catch (ThreadDeath t)
        {
            // ThreadDeath is rethrown so the thread can stop; everything else is logged so the
            // timer thread keeps running.
            throw t;
        }
        catch (Throwable t)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
        }

        // Not in a finally block, so a rethrown ThreadDeath leaves the monitor's class loader in
        // place.
        Thread.currentThread().setContextClassLoader(saveClassLoader);
    }

    /**
     * Set the monitor frequency.
     */

    public synchronized void setFrequency(int frequency)
    {
        if (m_active)
        {
            cancel();

            if (m_task != null)
            {
                m_task.cancel();
            }

            // A cancelled task cannot be scheduled again, so a new task runs the monitor.
            m_frequency = frequency;
            m_task = new TimerTask()
            {
                public void run()
                {
                    ConfigurationManagerMonitor.this.run();
                }
            };

            m_timer.schedule(m_task, frequency * 1000, frequency * 1000);
        }
    }

    /**
     * Return the monitor's URL.
     */

    public synchronized URL getURL()
    {
        // After destroy the master is gone, so null is returned; removeConfigurationListener then
        // skips it when a url is given.
        if (m_active)
        {
            return m_master.getURL();
        }

        return null;
    }

    /**
     * Return the monitor handback object.
     */

    public synchronized Object getHandback()
    {
        return m_handback;
    }

    /**
     * Return the monitor listener.
     */

    public synchronized ConfigurationListener getListener()
    {
        return m_listener;
    }
}
