/*
 * Connects a log handler from the manager context with an XML configuration document and exposes
 * each writer and channel as a model MBean. initializeManager applies the configuration (default
 * level, then writers, then channels), starts three daemon threads, and registers the writers and
 * channels that exist at that point. Only then does it listen for handler events; the callbacks
 * queue those events onto the threads under each thread's monitor. reconfigureManager reapplies a
 * configuration only when its timestamp is newer. A Level change on a channel MBean makes
 * handleNotification ask the configuration manager to modify the stored configuration, and
 * modifyConfiguration writes the live state back, storing only non-default values.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogEvent;
import com.hp.mw.common.util.logging.LogException;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.LogListener;
import com.hp.mw.common.util.logging.LogMessageFormat;
import com.hp.mw.common.util.logging.LogWriter;
import com.hp.mw.common.util.logging.MutableLogChannel;
import com.hp.mw.common.util.logging.MutableLogHandler;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves as the manager lifecycle, the handler's LogListener, the NotificationListener for channel
 * Level changes and the ConfigurationModifier that rewrites the document; getPublicManager hands
 * out this same instance.
 */
public class LogManagerImpl implements LogManager, Manager, LogListener, NotificationListener, ConfigurationModifier
{
  /**
   * Class name passed as the source argument of the manager's own log messages.
   */
  public static final String CLASS = LogManagerImpl.class.getName();
  /**
   * Element and attribute names of the configuration document; the process methods read them and
   * the modify methods write the same names, so a document written back uses the spelling the
   * process methods expect.
   */
  private static final String TAG_LOG_MANAGER = "LogManager";
  private static final String TAG_LOG_WRITER = "LogWriter";
  private static final String TAG_LOG_MESSAGE_FORMAT = "LogMessageFormat";
  private static final String TAG_LOG_CHANNEL = "LogChannel";
  private static final String ATTR_DEFAULT_LEVEL = "defaultLevel";
  private static final String ATTR_TYPE = "type";
  private static final String ATTR_NAME = "name";
  private static final String ATTR_LOCALE = "locale";
  private static final String ATTR_BUFFER_SIZE = "bufferSize";
  private static final String ATTR_DELAY = "delay";
  private static final String ATTR_PREFIX = "prefix";
  private static final String ATTR_SUFFIX = "suffix";
  private static final String ATTR_DIRECTORY = "directory";
  private static final String ATTR_MAX_LENGTH = "maxLength";
  private static final String ATTR_LEVEL = "level";
  private static final String ATTR_FORMAT = "format";
  private static final String ATTR_CLASS = "class";
  /**
   * Taken from the anchor; supplies the log handler, the JMX agent, the configuration manager and
   * the kernel and embeddor names used for thread and MBean names. Set to null by destroyManager.
   */
  private ManagerContext     m_context;
  /**
   * Configuration currently applied; null when initializeManager got none, which turns
   * processConfiguration and handleNotification into no-ops.
   */
  private Configuration      m_configuration;
  /**
   * Timestamp of the configuration last applied or written back, or -1 when there is none;
   * reconfigureManager accepts only strictly larger ones.
   */
  private long               m_timestamp;
  /**
   * Handler that owns every writer and channel this class reads, changes and publishes; shared by
   * all methods and set to null by destroyManager.
   */
  private MutableLogHandler  m_handler;
  /**
   * The handler's channel, used for this manager's own messages.
   */
  private LogChannel         m_channel;
  /**
   * Worker threads that do the MBean work handed over by the listener callbacks; created in
   * initializeManager, set to null in destroyManager, and also the monitors the callbacks and
   * destroyManager synchronize on.
   */
  private WriterRegistrar    m_writerRegistrar;
  private WriterUnregistrar  m_writerUnregistrar;
  private ChannelRegistrar   m_channelRegistrar;
  
  public void initializeManager(ManagerAnchor anchor, Configuration configuration)
          throws ServiceException
  {
    m_context = anchor.getContext();
    m_configuration = configuration;
    // With no configuration the timestamp is -1, so any later configuration with a non-negative
    // timestamp passes the check in reconfigureManager.
    if (m_configuration != null)
    {
      m_timestamp = m_configuration.getTimestamp();
    }
    else
    {
      m_timestamp = -1L;
    }
    m_handler = m_context.getLogHandler();
    m_channel = m_handler.getChannel();
    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_MANAGER_INITIALIZING");
    // The configuration is applied before the threads exist and before the listener is added, so
    // writers and channels it creates reach this manager only through the two registration loops
    // below.
    processConfiguration();
    // Each registrar is marked active before start(); otherwise its first isActive() check would
    // end its do-while at once and discard its queue.
    m_writerRegistrar = new WriterRegistrar(this);
    m_writerRegistrar.setActive(true);
    m_writerRegistrar.start();
    m_writerUnregistrar = new WriterUnregistrar(this);
    m_writerUnregistrar.setActive(true);
    m_writerUnregistrar.start();
    m_channelRegistrar = new ChannelRegistrar(this);
    m_channelRegistrar.setActive(true);
    m_channelRegistrar.start();
    // Writers and channels present at this point are registered synchronously on the calling
    // thread.
    for (Enumeration enumeration = m_handler.writers(); enumeration.hasMoreElements(); )
    {
      LogWriter writer = (LogWriter) enumeration.nextElement();
      registerWriter(writer);
    }
    for (Enumeration enumeration = m_handler.channels(); enumeration.hasMoreElements(); )
    {
      MutableLogChannel channel = (MutableLogChannel) enumeration.nextElement();
      registerChannel(channel);
    }
    // Added last because every callback synchronizes on a registrar field, which must be non-null
    // by the time events can arrive.
    m_handler.addLogListener(this);
    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_MANAGER_INITIALIZED");
  }
  
  public void reconfigureManager(Configuration configuration)
  {
    // Equal or older timestamps are ignored, so a configuration whose timestamp handleNotification
    // already stored is not reapplied. The configuration must not be null here, unlike in
    // initializeManager.
    if (configuration.getTimestamp() > m_timestamp)
    {
      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_MANAGER_RECONFIGURING");
      m_configuration = configuration;
      processConfiguration();
      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_MANAGER_RECONFIGURED");
    }
  }
  
  protected void processConfiguration()
  {
    if (m_configuration != null)
    {
      m_timestamp = m_configuration.getTimestamp();
      try
      {
        Element element = m_configuration.getDocumentElement();
        if (element != null)
        {
          // Only a LogManager root is applied. The order matters: processLogChannels resets
          // unconfigured channels to the default level set first, and it attaches writers by name
          // only when the handler already has them.
          if (element.getTagName().equals(TAG_LOG_MANAGER))
          {
            processDefaultLogLevel(element);
            processLogWriters(element);
            processLogChannels(element);
          }
          else
          {
            m_channel
                    .log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_BAD_DOCUMENT", m_configuration
                            .getURL(), element.getTagName());
          }
        }
      }
      catch (ConfigurationException exception)
      {
        // A ConfigurationException is logged with the configuration's URL instead of being
        // propagated.
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_CONFIGURATION",
                m_configuration.getURL());
      }
    }
  }
  
  protected void processDefaultLogLevel(Element element)
  {
    // An absent or blank defaultLevel leaves the handler's default unchanged; a name that
    // getLogLevelFromName cannot resolve is logged and also changes nothing.
    String levelName = element.getAttribute(ATTR_DEFAULT_LEVEL).trim();
    if (levelName.length() > 0)
    {
      LogLevel level = getLogLevelFromName(levelName);
      if (level != null)
      {
        if (!level.equals(m_handler.getDefaultLogLevel()))
        {
          // channels still on the old default level follow the new default
          Enumeration enumeration = m_handler.channels();
          while (enumeration.hasMoreElements())
          {
            MutableLogChannel channel = (MutableLogChannel) enumeration.nextElement();
            if (channel.getLevel().equals(m_handler.getDefaultLogLevel()))
            {
              channel.setLevel(level);
            }
          }
        }
        // Set only after the loop, because the loop compares each channel with the old default.
        // For example, going from level A to level B moves channels at A to B, while a channel set
        // explicitly to C stays at C.
        m_handler.setDefaultLogLevel(level);
      }
      else
      {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_DEFAULT_LEVEL", levelName);
      }
    }
  }
  
  protected void processLogWriters(Element element)
  {
    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_PROCESSING_LOG_WRITERS");
    boolean processed = false;
    // getElementsByTagName returns LogWriter elements at any depth, including the name references
    // nested inside LogChannel elements, so the parent check keeps only direct children of the
    // root as writer definitions.
    NodeList writerElements = element.getElementsByTagName(TAG_LOG_WRITER);
    if (writerElements.getLength() > 0)
    {
      for (int i = 0; i < writerElements.getLength(); i++)
      {
        Element writerElement = (Element) writerElements.item(i);
        if (writerElement.getParentNode() == element)
        {
          if (processLogWriter(writerElement))
          {
            processed = true;
          }
        }
      }
    }
    // Pruning runs only when at least one definition succeeded, so a document with no usable
    // writer leaves every registered writer in place.
    if (processed)
    {
      // unregister writers that are no longer configured as direct children
      for (Enumeration enumeration = m_handler.writers(); enumeration.hasMoreElements(); )
      {
        LogWriter writer = (LogWriter) enumeration.nextElement();
        String name = writer.getName();
        boolean unregister = false;
        // Writers of any other type are unregistered outright once pruning runs; default and file
        // writers stay only when a direct-child definition names them. For example, definitions a
        // and b with registered default writers a and c and a writer x of another type unregister
        // c and x.
        if (writer instanceof DefaultLogWriter || writer instanceof FileLogWriter)
        {
          unregister = false;
          NodeList configuredElements = element.getElementsByTagName(TAG_LOG_WRITER);
          if (configuredElements.getLength() > 0)
          {
            unregister = true;
            for (int k = 0; k < configuredElements.getLength() && unregister; k++)
            {
              Element configuredElement = (Element) configuredElements.item(k);
              if (configuredElement.getParentNode() == element && name.equals(configuredElement.getAttribute(ATTR_NAME).trim()))
              {
                unregister = false;
              }
            }
          }
        }
        else
        {
          unregister = true;
        }
        if (unregister)
        {
          m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_UNREGISTERING_WRITER", name);
          try
          {
            m_handler.unregisterWriter(name);
          }
          catch (LogException exception)
          {
            // A failed unregistration is logged and the loop goes on with the next writer.
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_UNREGISTER_WRITER", name);
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
          }
        }
      }
    }
  }
  
  protected boolean processLogWriter(Element element)
  {
    boolean processed = false;
    String type = element.getAttribute(ATTR_TYPE).trim();
    // A missing or blank type means default; any value other than default or file is logged and
    // counts as not processed.
    if (type.length() == 0)
    {
      type = "default";
    }
    if (type.equals("default"))
    {
      processed = processDefaultLogWriter(element);
    }
    else if (type.equals("file"))
    {
      processed = processFileLogWriter(element);
    }
    else
    {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_TYPE", type);
    }
    return processed;
  }
  
  protected boolean processDefaultLogWriter(Element element)
  {
    boolean configured = false;
    String name = element.getAttribute(ATTR_NAME).trim();
    if (name.length() == 0)
    {
      // Unnamed default definitions all map to this fixed name, so each one reconfigures the same
      // writer.
      name = "csf.default.writer";
    }
    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_PROCESSING_DEFAULT_LOG_WRITER", name);
    String localeName = element.getAttribute(ATTR_LOCALE).trim();
    Locale locale;
    if (localeName.length() > 0)
    {
      // de_CH splits at the first underscore into language de and country CH. A value without an
      // underscore, or one that starts with an underscore, is used as both language and country,
      // so fr gives language fr and country FR.
      int separator = localeName.indexOf('_');
      if (separator > 0)
      {
        locale = new Locale(localeName.substring(0, separator), localeName.substring(separator + 1));
      }
      else
      {
        locale = new Locale(localeName, localeName);
      }
    }
    else
    {
      locale = null;
    }
    // -1 means not given or invalid; a negative or unparseable value is logged and leaves the
    // writer's current buffer size, while 0 is accepted and applied.
    int bufferSize = -1;
    String bufferSizeValue = element.getAttribute(ATTR_BUFFER_SIZE).trim();
    if (bufferSizeValue.length() > 0)
    {
      try
      {
        bufferSize = Integer.parseInt(bufferSizeValue);
      }
      catch (NumberFormatException exception)
      {
        bufferSize = -1;
      }
      if (bufferSize < 0)
      {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_BUFFER_SIZE", bufferSizeValue);
      }
    }
    // Unlike the buffer size, the delay must be positive: 0, negative or unparseable values are
    // logged and leave the writer's current delay.
    long delay = -1L;
    String delayValue = element.getAttribute(ATTR_DELAY).trim();
    if (delayValue.length() > 0)
    {
      try
      {
        delay = Long.parseLong(delayValue);
      }
      catch (NumberFormatException exception)
      {
        delay = -1L;
      }
      if (delay <= 0L)
      {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_DELAY", delayValue);
      }
    }
    try
    {
      // A writer of this name is updated in place when it is already a DefaultLogWriter; a writer
      // of another class under the same name is unregistered and replaced by a new one.
      LogWriter writer = m_handler.getWriter(name);
      DefaultLogWriter defaultWriter;
      if (writer instanceof DefaultLogWriter)
      {
        defaultWriter = (DefaultLogWriter) writer;
      }
      else
      {
        if (writer != null)
        {
          m_handler.unregisterWriter(name);
        }
        defaultWriter = new DefaultLogWriter();
        defaultWriter.setName(name);
      }
      if (locale != null)
      {
        defaultWriter.setLocale(locale);
      }
      if (bufferSize >= 0)
      {
        defaultWriter.setBufferSize(bufferSize);
      }
      if (delay > 0L)
      {
        defaultWriter.setDelay(delay);
      }
      // Only a newly created writer is registered, because a reused one is already in the handler.
      // The built-in name is also passed to addWriter with an empty second argument, the same
      // empty name processLogChannel uses for <root>.
      if (!(writer instanceof DefaultLogWriter))
      {
        m_handler.registerWriter(defaultWriter);
        if (name.equals("csf.default.writer"))
        {
          m_handler.addWriter(name, "");
        }
      }
      // Set before formats are handled, so format errors are logged but the writer still counts as
      // configured.
      configured = true;
      // Format elements are collected from any depth below this writer definition.
      NodeList formatElements = element.getElementsByTagName(TAG_LOG_MESSAGE_FORMAT);
      ArrayList formats = new ArrayList();
      for (int index = 0; index < formatElements.getLength(); index++)
      {
        Element formatElement = (Element) formatElements.item(index);
        String format = formatElement.getAttribute(ATTR_FORMAT).trim();
        if (format.length() > 0)
        {
          m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_PROCESSING_FORMAT", format);
          // The name is recorded even when its class attribute is missing, so such an entry still
          // keeps an existing format out of the pruning loop below.
          formats.add(format);
          String className = formatElement.getAttribute(ATTR_CLASS).trim();
          if (className.length() > 0)
          {
            LogMessageFormat messageFormat = defaultWriter.getMessageFormat(format);
            // A format is re-registered only when it is absent or backed by a different class, so
            // an unchanged document leaves existing format objects alone.
            if (messageFormat == null || !messageFormat.getClass().getName().equals(className))
            {
              m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_REGISTERING_FORMAT", format, className);
              try
              {
                defaultWriter.registerMessageFormat(format, className);
              }
              catch (LogException exception)
              {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_REGISTER_FORMAT",
                        className, format);
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
              }
            }
          }
          else
          {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_MISSING_ATTRIBUTE", ATTR_CLASS,
                    TAG_LOG_MESSAGE_FORMAT);
          }
        }
        else
        {
          m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_MISSING_ATTRIBUTE", ATTR_FORMAT,
                  TAG_LOG_MESSAGE_FORMAT);
        }
      }
      // drop formats that are no longer configured, except the built-in ones
      for (Enumeration enumeration = defaultWriter.messageFormats(); enumeration
              .hasMoreElements();)
      {
        String formatName = (String) enumeration.nextElement();
        if (!formatName.equals("$DEFAULT$") && !formatName.equals("$FLOW$") && !formats.contains(formatName))
        {
          m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_UNREGISTERING_FORMAT", formatName);
          try
          {
            defaultWriter.unregisterMessageFormat(formatName);
          }
          catch (LogException exception)
          {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_UNREGISTER_FORMAT", formatName);
          }
        }
      }
    }
    catch (LogException exception)
    {
      // A LogException raised while the writer is looked up, replaced or registered lands here
      // before configured becomes true, so false is returned.
      m_channel
              .log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_CONFIGURE_WRITER", name, "default");
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
    }
    return configured;
  }
  
  protected boolean processFileLogWriter(Element element)
  {
    boolean configured = false;
    String name = element.getAttribute(ATTR_NAME).trim();
    if (name.length() == 0)
    {
      // Unnamed file definitions all map to this fixed name.
      name = "csf.file.writer";
    }
    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_PROCESSING_FILE_LOG_WRITER", name);
    String localeName = element.getAttribute(ATTR_LOCALE).trim();
    Locale locale;
    if (localeName.length() > 0)
    {
      int separator = localeName.indexOf('_');
      if (separator > 0)
      {
        locale = new Locale(localeName.substring(0, separator), localeName.substring(separator + 1));
      }
      else
      {
        locale = new Locale(localeName, localeName);
      }
    }
    else
    {
      locale = null;
    }
    int bufferSize = -1;
    String bufferSizeValue = element.getAttribute(ATTR_BUFFER_SIZE).trim();
    if (bufferSizeValue.length() > 0)
    {
      try
      {
        bufferSize = Integer.parseInt(bufferSizeValue);
      }
      catch (NumberFormatException exception)
      {
        bufferSize = -1;
      }
      if (bufferSize < 0)
      {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_BUFFER_SIZE", bufferSizeValue);
      }
    }
    long delay = -1L;
    String delayValue = element.getAttribute(ATTR_DELAY).trim();
    if (delayValue.length() > 0)
    {
      try
      {
        delay = Long.parseLong(delayValue);
      }
      catch (NumberFormatException exception)
      {
        delay = -1L;
      }
      if (delay <= 0L)
      {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_DELAY", delayValue);
      }
    }
    // A blank prefix or suffix becomes null, so the writer keeps its current value.
    String prefix = element.getAttribute(ATTR_PREFIX).trim();
    if (prefix.length() == 0)
    {
      prefix = null;
    }
    String suffix = element.getAttribute(ATTR_SUFFIX).trim();
    if (suffix.length() == 0)
    {
      suffix = null;
    }
    String directory = element.getAttribute(ATTR_DIRECTORY).trim();
    // A file writer is configured only when directory names an existing directory; otherwise an
    // error is logged and false is returned without touching any writer.
    if (directory.length() > 0)
    {
      File file = new File(directory);
      if (file.isDirectory())
      {
        long maxLength = -1L;
        String maxLengthValue = element.getAttribute(ATTR_MAX_LENGTH).trim();
        if (maxLengthValue.length() > 0)
        {
          // optional "M" or "K" unit suffix
          long multiplier = 1L;
          if (maxLengthValue.endsWith("M"))
          {
            multiplier = 0x100000L;
            maxLengthValue = maxLengthValue.substring(0, maxLengthValue.length() - 1);
          }
          else if (maxLengthValue.endsWith("K"))
          {
            multiplier = 1024L;
            maxLengthValue = maxLengthValue.substring(0, maxLengthValue.length() - 1);
          }
          try
          {
            maxLength = Long.parseLong(maxLengthValue) * multiplier;
          }
          catch (NumberFormatException exception)
          {
            maxLength = -1L;
          }
          // Accepted range is 1024 to 0x8000000 bytes (134217728, that is 128M). For example, 2M
          // gives 2 * 1048576 = 2097152 and is kept; 512 is below 1024 and is dropped with a
          // warning; 200M gives 209715200 and is dropped. A dropped value leaves the writer's
          // current maximum.
          if (maxLength > 0L)
          {
            if (maxLength < 1024L)
            {
              m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_UNREASONABLY_SMALL_MAX_LENGTH");
              maxLength = -1L;
            }
            else if (maxLength > 0x8000000L)
            {
              m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_UNREASONABLY_LARGE_MAX_LENGTH");
              maxLength = -1L;
            }
          }
          else
          {
            // Zero, negative or unparseable values are logged as errors, and the writer keeps its
            // current maximum.
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_MAX_LENGTH", maxLengthValue);
          }
        }
        try
        {
          LogWriter writer = m_handler.getWriter(name);
          FileLogWriter fileWriter;
          if (writer instanceof FileLogWriter)
          {
            fileWriter = (FileLogWriter) writer;
          }
          else
          {
            if (writer != null)
            {
              m_handler.unregisterWriter(name);
            }
            fileWriter = new FileLogWriter();
            fileWriter.setName(name);
          }
          if (locale != null)
          {
            fileWriter.setLocale(locale);
          }
          if (bufferSize >= 0)
          {
            fileWriter.setBufferSize(bufferSize);
          }
          if (delay > 0L)
          {
            fileWriter.setDelay(delay);
          }
          if (prefix != null)
          {
            fileWriter.setPrefix(prefix);
          }
          if (suffix != null)
          {
            fileWriter.setSuffix(suffix);
          }
          // The directory is applied every time, because this point is reached only with a valid
          // directory.
          fileWriter.setDirectory(file);
          if (maxLength > 0L)
          {
            fileWriter.setMaxLength(maxLength);
          }
          if (!(writer instanceof FileLogWriter))
          {
            m_handler.registerWriter(fileWriter);
            if (name.equals("csf.file.writer"))
            {
              m_handler.addWriter(name, "");
            }
          }
          configured = true;
          NodeList formatElements = element.getElementsByTagName(TAG_LOG_MESSAGE_FORMAT);
          ArrayList formats = new ArrayList();
          for (int index = 0; index < formatElements.getLength(); index++)
          {
            Element formatElement = (Element) formatElements.item(index);
            String format = formatElement.getAttribute(ATTR_FORMAT).trim();
            if (format.length() > 0)
            {
              m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_PROCESSING_FORMAT", format);
              formats.add(format);
              String className = formatElement.getAttribute(ATTR_CLASS).trim();
              if (className.length() > 0)
              {
                LogMessageFormat messageFormat = fileWriter.getMessageFormat(format);
                if (messageFormat == null || !messageFormat.getClass().getName().equals(className))
                {
                  m_channel
                          .log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_REGISTERING_FORMAT", format, className);
                  try
                  {
                    fileWriter.registerMessageFormat(format, className);
                  }
                  catch (LogException exception)
                  {
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
                            "MSG_CANNOT_REGISTER_FORMAT", className, format);
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
                  }
                }
              }
              else
              {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_MISSING_ATTRIBUTE",
                        ATTR_CLASS, TAG_LOG_MESSAGE_FORMAT);
              }
            }
            else
            {
              m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_MISSING_ATTRIBUTE",
                      ATTR_FORMAT, TAG_LOG_MESSAGE_FORMAT);
            }
          }
          // drop formats that are no longer configured, except the built-in ones
          for (Enumeration enumeration = fileWriter.messageFormats(); enumeration
                  .hasMoreElements();)
          {
            String formatName = (String) enumeration.nextElement();
            if (!formatName.equals("$DEFAULT$") && !formatName.equals("$FLOW$") && !formats.contains(formatName))
            {
              m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_UNREGISTERING_FORMAT",
                      formatName);
              try
              {
                fileWriter.unregisterMessageFormat(formatName);
              }
              catch (LogException exception)
              {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
                        "MSG_CANNOT_UNREGISTER_FORMAT", formatName);
              }
            }
          }
        }
        catch (LogException exception)
        {
          m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_CONFIGURE_WRITER", name,
                  "file");
          m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
        }
      }
      else
      {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_DIRECTORY", file);
      }
    }
    else
    {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_MISSING_ATTRIBUTE", ATTR_DIRECTORY,
              TAG_LOG_WRITER);
    }
    return configured;
  }
  
  protected void processLogChannels(Element element)
  {
    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_PROCESSING_LOG_CHANNELS");
    // Every LogChannel element at any depth is processed, while the fallback below matches only
    // direct children of the root.
    NodeList channelElements = element.getElementsByTagName(TAG_LOG_CHANNEL);
    if (channelElements.getLength() > 0)
    {
      for (int i = 0; i < channelElements.getLength(); i++)
      {
        processLogChannel((Element) channelElements.item(i));
      }
    }
    // unconfigured channels fall back to the default level
    Enumeration enumeration = m_handler.channels();
    while (enumeration.hasMoreElements())
    {
      MutableLogChannel channel = (MutableLogChannel) enumeration.nextElement();
      // With default level A, a channel at C that no direct-child LogChannel element names is set
      // to A; a channel named by such an element keeps whatever processLogChannel gave it.
      if (findChildElement(element, TAG_LOG_CHANNEL, ATTR_NAME, channel.getName()) == null &&
              !channel.getLevel().equals(m_handler.getDefaultLogLevel()))
      {
        channel.setLevel(m_handler.getDefaultLogLevel());
      }
    }
  }
  
  protected boolean processLogChannel(Element element)
  {
    boolean valid = false;
    String name = element.getAttribute(ATTR_NAME).trim();
    // <root> in the document stands for the handler's channel with the empty name.
    if (name.equals("<root>"))
    {
      name = "";
    }
    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_PROCESSING_LOG_CHANNEL", name);
    MutableLogChannel channel = m_handler.getMutableChannel(name);
    // An empty level leaves the channel's level as it is and still counts as valid. An
    // unresolvable name is logged and makes the result false, but the channel's writers are still
    // processed.
    String levelName = element.getAttribute(ATTR_LEVEL);
    if (levelName.length() > 0)
    {
      LogLevel level = getLogLevelFromName(levelName);
      if (level != null)
      {
        if (!level.equals(channel.getLevel()))
        {
          m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_CHANGING_LEVEL", channel
                  .getLevel().getName(), level.getName());
          channel.setLevel(level);
        }
        valid = true;
      }
      else
      {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_INVALID_LEVEL", levelName);
      }
    }
    else
    {
      valid = true;
    }
    // LogWriter elements below a channel, at any depth, are references by name only; their
    // settings come from the root-level definitions.
    NodeList writerElements = element.getElementsByTagName(TAG_LOG_WRITER);
    ArrayList writerNames = new ArrayList();
    for (int i = 0; i < writerElements.getLength(); i++)
    {
      Element writerElement = (Element) writerElements.item(i);
      String writerName = writerElement.getAttribute(ATTR_NAME).trim();
      if (writerName.length() > 0)
      {
        writerNames.add(writerName);
        // A writer is attached only when the channel lacks it and the handler has it; names
        // unknown to the handler are logged, not created.
        if (!channel.hasWriter(writerName))
        {
          if (m_handler.hasWriter(writerName))
          {
            m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_ADDING_WRITER", writerName, channel
                    .getName());
            try
            {
              channel.addWriter(writerName);
            }
            catch (LogException exception)
            {
              m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_ADD_WRITER", writerName,
                      channel.getName());
              m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
            }
          }
          else
          {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_WRITER_NOT_FOUND", writerName);
          }
        }
      }
      else
      {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_MISSING_ATTRIBUTE", ATTR_NAME,
                TAG_LOG_WRITER);
      }
    }
    // only writers of known types are removed from the channel
    for (Enumeration enumeration = channel.writers(); enumeration.hasMoreElements(); )
    {
      LogWriter writer = (LogWriter) enumeration.nextElement();
      String writerName = writer.getName();
      if (writer instanceof DefaultLogWriter || writer instanceof FileLogWriter)
      {
        // For example, references to a and b on a channel holding default writers a and c remove
        // only c.
        if (!writerNames.contains(writerName))
        {
          m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_REMOVING_WRITER", writerName, channel
                  .getName());
          try
          {
            channel.removeWriter(writerName);
          }
          catch (LogException exception)
          {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, "MSG_CANNOT_REMOVE_WRITER", writerName,
                    channel.getName());
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, exception);
          }
        }
      }
      else
      {
        m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_LEAVING_WRITER", writerName, channel
                .getName());
      }
    }
    return valid;
  }
  
  /**
   * Tries the string as a level name, then as a code, then as a mask, and returns the first match
   * or null when none matches; callers log null as an invalid level.
   */
  protected LogLevel getLogLevelFromName(String name)
  {
    LogLevel level = LogLevel.getByName(name);
    if (level == null)
    {
      level = LogLevel.getByCode(name);
    }
    if (level == null)
    {
      level = LogLevel.getByMask(name);
    }
    return level;
  }
  
  public void handleNotification(Notification notification, Object handback) {
    // Without a configuration there is nothing to write back, so the notification is dropped. Its
    // content is never inspected: any Level change leads to a full write-back of all writers and
    // channels.
    if (m_configuration != null) {
      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS,
              "MSG_MANAGER_MODIFYING_CONFIGURATION");
      // The configuration manager is asked to modify the configuration at the same URL, with this
      // object as the ConfigurationModifier; the configuration it returns replaces
      // m_configuration.
      Configuration configuration = m_context.getConfigurationManager().modifyConfiguration(m_configuration.getURL(), this);
      // Storing this timestamp means a later reconfigureManager call with the same timestamp is
      // ignored instead of reapplying what was just written.
      m_timestamp = configuration.getTimestamp();
      m_configuration = configuration;
      m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_MANAGER_MODIFIED_CONFIGURATION");
    }
  }
  
  public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException
  {
    boolean modified = false;
    Document document = configuration.getDocument();
    Element element = document.getDocumentElement();
    // A missing root, or a root with another tag, is replaced by an empty LogManager root, which
    // counts as a modification; the old content is discarded.
    if (element == null || !element.getTagName().equals(TAG_LOG_MANAGER))
    {
      if (element != null)
      {
        document.removeChild(element);
      }
      element = document.createElement(TAG_LOG_MANAGER);
      document.appendChild(element);
      modified = true;
    }
    // Each step runs whatever the earlier ones returned, so the result is true if any one of them
    // changed the document.
    if (modifyDefaultLogLevel(document))
    {
      modified = true;
    }
    if (modifyLogWriters(document))
    {
      modified = true;
    }
    if (modifyLogChannels(document))
    {
      modified = true;
    }
    return modified;
  }
  
  protected boolean modifyDefaultLogLevel(Document document)
  {
    boolean modified = false;
    Element element = document.getDocumentElement();
    String levelName = element.getAttribute(ATTR_DEFAULT_LEVEL).trim();
    LogLevel level = m_handler.getDefaultLogLevel();
    // The status level is stored by removing the attribute; any other default is stored by name.
    // The attribute is touched only when it differs, so a default named X with defaultLevel X
    // already present changes nothing.
    if (level.equals(LogConstants.LOG_LEVEL_STATUS))
    {
      if (levelName.length() > 0)
      {
        element.removeAttribute(ATTR_DEFAULT_LEVEL);
        modified = true;
      }
    }
    else if (!level.getName().equals(levelName))
    {
      element.setAttribute(ATTR_DEFAULT_LEVEL, level.getName());
      modified = true;
    }
    return modified;
  }
  
  protected boolean modifyLogWriters(Document document)
  {
    boolean modified = false;
    Node root = document.getDocumentElement();
    NodeList children = root.getChildNodes();
    // Removing a child shrinks the live NodeList, so the index steps back to reach the sibling
    // that moved into its place.
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }
      Element element = (Element) child;
      if (element.getTagName().equals(TAG_LOG_WRITER))
      {
        String name = element.getAttribute(ATTR_NAME).trim();
        // Direct-child LogWriter definitions whose name the handler no longer has are removed;
        // references inside LogChannel elements are handled by modifyLogChannelWriters.
        if (!m_handler.hasWriter(name))
        {
          root.removeChild(element);
          i--;
          modified = true;
          m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_WRITER_REMOVED", name);
        }
      }
    }
    // Each registered writer is then written into its own definition, which is created if missing;
    // writers of other types are only warned about and get no definition.
    for (Enumeration enumeration = m_handler.writers(); enumeration.hasMoreElements(); )
    {
      LogWriter writer = (LogWriter) enumeration.nextElement();
      if (writer instanceof DefaultLogWriter)
      {
        if (modifyDefaultLogWriter((DefaultLogWriter) writer, document))
        {
          modified = true;
        }
      }
      else if (writer instanceof FileLogWriter)
      {
        if (modifyFileLogWriter((FileLogWriter) writer, document))
        {
          modified = true;
        }
      }
      else
      {
        m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, "MSG_UNKNOWN_WRITER_TYPE", writer
                .getName());
      }
    }
    return modified;
  }
  
  protected boolean modifyDefaultLogWriter(DefaultLogWriter defaultWriter, Document document)
  {
    boolean modified = false;
    String name = defaultWriter.getName();
    // Only direct children of the root are searched, matching the trimmed name; a new element is
    // placed before the first LogChannel.
    Element element = findChildElement(document.getDocumentElement(), TAG_LOG_WRITER, ATTR_NAME,
            name);
    boolean added;
    if (element != null)
    {
      added = false;
    }
    else
    {
      element = appendLogWriterElement(document);
      element.setAttribute(ATTR_NAME, name);
      added = true;
    }
    if (!element.getAttribute(ATTR_TYPE).trim().equals("default"))
    {
      element.setAttribute(ATTR_TYPE, "default");
      modified = true;
    }
    String localeName = element.getAttribute(ATTR_LOCALE).trim();
    Locale locale = defaultWriter.getLocale();
    // A writer without a locale is stored by leaving the attribute out.
    if (locale == null)
    {
      if (localeName.length() > 0)
      {
        element.removeAttribute(ATTR_LOCALE);
        modified = true;
      }
    }
    else if (!localeName.equals(locale.toString()))
    {
      // The locale is written with Locale.toString, for example de_CH, which
      // processDefaultLogWriter splits back at the underscore.
      element.setAttribute(ATTR_LOCALE, locale.toString());
      modified = true;
    }
    // Attributes hold only non-default values. A missing or unparseable attribute reads as
    // DEFAULT_BUFFER_SIZE; when that differs from the writer, the attribute is set to the writer's
    // size, or removed if the writer is at the default. For example, an absent attribute with a
    // non-default writer size gets set.
    String bufferSizeValue = element.getAttribute(ATTR_BUFFER_SIZE).trim();
    int bufferSize;
    if (bufferSizeValue.length() > 0)
    {
      try
      {
        bufferSize = Integer.parseInt(bufferSizeValue);
      }
      catch (NumberFormatException exception)
      {
        bufferSize = DefaultLogWriter.DEFAULT_BUFFER_SIZE;
      }
    }
    else
    {
      bufferSize = DefaultLogWriter.DEFAULT_BUFFER_SIZE;
    }
    if (bufferSize != defaultWriter.getBufferSize())
    {
      if (defaultWriter.getBufferSize() != DefaultLogWriter.DEFAULT_BUFFER_SIZE)
      {
        element.setAttribute(ATTR_BUFFER_SIZE, Integer.toString(defaultWriter
                .getBufferSize()));
      }
      else
      {
        element.removeAttribute(ATTR_BUFFER_SIZE);
      }
      modified = true;
    }
    // Same rule as the buffer size, with DEFAULT_DELAY as the value an absent or unparseable
    // attribute stands for.
    String delayValue = element.getAttribute(ATTR_DELAY).trim();
    long delay;
    if (delayValue.length() > 0)
    {
      try
      {
        delay = Long.parseLong(delayValue);
      }
      catch (NumberFormatException exception)
      {
        delay = DefaultLogWriter.DEFAULT_DELAY;
      }
    }
    else
    {
      delay = DefaultLogWriter.DEFAULT_DELAY;
    }
    if (delay != defaultWriter.getDelay())
    {
      if (defaultWriter.getDelay() != DefaultLogWriter.DEFAULT_DELAY)
      {
        element.setAttribute(ATTR_DELAY, Long.toString(defaultWriter.getDelay()));
      }
      else
      {
        element.removeAttribute(ATTR_DELAY);
      }
      modified = true;
    }
    // file writer attributes do not apply to a default writer
    if (element.hasAttribute(ATTR_PREFIX))
    {
      element.removeAttribute(ATTR_PREFIX);
      modified = true;
    }
    if (element.hasAttribute(ATTR_SUFFIX))
    {
      element.removeAttribute(ATTR_SUFFIX);
      modified = true;
    }
    if (element.hasAttribute(ATTR_DIRECTORY))
    {
      element.removeAttribute(ATTR_DIRECTORY);
      modified = true;
    }
    if (element.hasAttribute(ATTR_MAX_LENGTH))
    {
      element.removeAttribute(ATTR_MAX_LENGTH);
      modified = true;
    }
    // Formats are written only when the writer reports at least one; with none, existing
    // LogMessageFormat children stay untouched.
    Enumeration enumeration = defaultWriter.messageFormats();
    if (enumeration.hasMoreElements())
    {
      Hashtable formats = new Hashtable();
      while (enumeration.hasMoreElements())
      {
        String formatName = (String) enumeration.nextElement();
        formats.put(formatName, defaultWriter.getMessageFormat(formatName));
      }
      if (modifyLogMessageFormats(formats, element))
      {
        modified = true;
      }
    }
    // An unchanged writer logs nothing. A newly appended element always counts as modified,
    // because its type attribute starts out empty and is set above.
    if (modified)
    {
      if (added)
      {
        m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_WRITER_ADDED", name);
      }
      else
      {
        m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_WRITER_MODIFIED", name);
      }
    }
    return modified;
  }
  
  protected boolean modifyFileLogWriter(FileLogWriter fileWriter, Document document)
  {
    boolean modified = false;
    String name = fileWriter.getName();
    Element element = findChildElement(document.getDocumentElement(), TAG_LOG_WRITER, ATTR_NAME,
            name);
    boolean added;
    if (element != null)
    {
      added = false;
    }
    else
    {
      element = appendLogWriterElement(document);
      element.setAttribute(ATTR_NAME, name);
      added = true;
    }
    // Type forced to file, which also turns a former default definition of this name into a file
    // definition.
    if (!element.getAttribute(ATTR_TYPE).trim().equals("file"))
    {
      element.setAttribute(ATTR_TYPE, "file");
      modified = true;
    }
    String localeName = element.getAttribute(ATTR_LOCALE).trim();
    Locale locale = fileWriter.getLocale();
    if (locale == null)
    {
      if (localeName.length() > 0)
      {
        element.removeAttribute(ATTR_LOCALE);
        modified = true;
      }
    }
    else if (!localeName.equals(locale.toString()))
    {
      element.setAttribute(ATTR_LOCALE, locale.toString());
      modified = true;
    }
    String bufferSizeValue = element.getAttribute(ATTR_BUFFER_SIZE).trim();
    int bufferSize;
    if (bufferSizeValue.length() > 0)
    {
      try
      {
        bufferSize = Integer.parseInt(bufferSizeValue);
      }
      catch (NumberFormatException exception)
      {
        bufferSize = FileLogWriter.DEFAULT_BUFFER_SIZE;
      }
    }
    else
    {
      bufferSize = FileLogWriter.DEFAULT_BUFFER_SIZE;
    }
    if (bufferSize != fileWriter.getBufferSize())
    {
      if (fileWriter.getBufferSize() != FileLogWriter.DEFAULT_BUFFER_SIZE)
      {
        bufferSize = fileWriter.getBufferSize();
        // A plain number, as processFileLogWriter reads the buffer size.
        element.setAttribute(ATTR_BUFFER_SIZE, Integer.toString(bufferSize));
      }
      else
      {
        element.removeAttribute(ATTR_BUFFER_SIZE);
      }
      modified = true;
    }
    // The stored directory is compared as a File with the writer's. On any difference, including
    // an empty attribute or another spelling of the same path, it is rewritten as the writer's
    // absolute path.
    String directory = element.getAttribute(ATTR_DIRECTORY).trim();
    File file = new File(directory);
    if (!file.equals(fileWriter.getDirectory()))
    {
      element.setAttribute(ATTR_DIRECTORY, fileWriter.getDirectory().getAbsolutePath());
      modified = true;
    }
    // A blank prefix reads as csf-log, and further down a blank suffix reads as .txt. Each
    // attribute is written only when the writer's value differs from these defaults, and removed
    // when it equals them.
    String prefix = element.getAttribute(ATTR_PREFIX).trim();
    if (prefix.length() == 0)
    {
      prefix = "csf-log";
    }
    if (!prefix.equals(fileWriter.getPrefix()))
    {
      if (!fileWriter.getPrefix().equals("csf-log"))
      {
        element.setAttribute(ATTR_PREFIX, fileWriter.getPrefix());
      }
      else
      {
        element.removeAttribute(ATTR_PREFIX);
      }
      modified = true;
    }
    String suffix = element.getAttribute(ATTR_SUFFIX).trim();
    if (suffix.length() == 0)
    {
      suffix = ".txt";
    }
    if (!suffix.equals(fileWriter.getSuffix()))
    {
      if (!fileWriter.getSuffix().equals(".txt"))
      {
        element.setAttribute(ATTR_SUFFIX, fileWriter.getSuffix());
      }
      else
      {
        element.removeAttribute(ATTR_SUFFIX);
      }
      modified = true;
    }
    String maxLengthValue;
    long maxLength;
    // The value is read as a plain number of bytes, without the K or M units processFileLogWriter
    // accepts, so an attribute of 2M reads as DEFAULT_MAX_LENGTH. If the writer's maximum then
    // differs, for example 2097152, it is rewritten as 2097152.
    if ((maxLengthValue = element.getAttribute(ATTR_MAX_LENGTH)).length() > 0)
    {
      try
      {
        maxLength = Long.parseLong(maxLengthValue);
      }
      catch (NumberFormatException exception)
      {
        maxLength = FileLogWriter.DEFAULT_MAX_LENGTH;
      }
    }
    else
    {
      maxLength = FileLogWriter.DEFAULT_MAX_LENGTH;
    }
    if (maxLength != fileWriter.getMaxLength())
    {
      if (fileWriter.getMaxLength() != FileLogWriter.DEFAULT_MAX_LENGTH)
      {
        element.setAttribute(ATTR_MAX_LENGTH, Long.toString(fileWriter.getMaxLength()));
      }
      else
      {
        element.removeAttribute(ATTR_MAX_LENGTH);
      }
      modified = true;
    }
    // Same non-default rule with DEFAULT_DELAY.
    String delayValue = element.getAttribute(ATTR_DELAY).trim();
    long delay;
    if (delayValue.length() > 0)
    {
      try
      {
        delay = Long.parseLong(delayValue);
      }
      catch (NumberFormatException exception)
      {
        delay = FileLogWriter.DEFAULT_DELAY;
      }
    }
    else
    {
      delay = FileLogWriter.DEFAULT_DELAY;
    }
    if (delay != fileWriter.getDelay())
    {
      if (fileWriter.getDelay() != FileLogWriter.DEFAULT_DELAY)
      {
        element.setAttribute(ATTR_DELAY, Long.toString(fileWriter.getDelay()));
      }
      else
      {
        element.removeAttribute(ATTR_DELAY);
      }
      modified = true;
    }
    // As for default writers, formats are synced only when the writer has at least one.
    Enumeration enumeration = fileWriter.messageFormats();
    if (enumeration.hasMoreElements())
    {
      Hashtable formats = new Hashtable();
      while (enumeration.hasMoreElements())
      {
        String formatName = (String) enumeration.nextElement();
        formats.put(formatName, fileWriter.getMessageFormat(formatName));
      }
      if (modifyLogMessageFormats(formats, element))
      {
        modified = true;
      }
    }
    if (modified)
    {
      if (added)
      {
        m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_WRITER_ADDED", name);
      }
      else
      {
        m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, "MSG_WRITER_MODIFIED", name);
      }
    }
    return modified;
  }
  
  protected boolean modifyLogMessageFormats(Hashtable formats, Element element)
  {
    boolean modified = false;
    NodeList children = element.getChildNodes();
    // The first pass drops any element child that is not a LogMessageFormat, or that names a
    // format the writer lacks; i-- makes up for the live NodeList shrinking, as in
    // modifyLogWriters.
    for (int i = 0; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }
      Element child = (Element) node;
      if (child.getTagName().equals(TAG_LOG_MESSAGE_FORMAT))
      {
        String format = child.getAttribute(ATTR_FORMAT).trim();
        if (!formats.containsKey(format))
        {
          element.removeChild(child);
          i--;
          modified = true;
        }
      }
      else
      {
        element.removeChild(child);
        i--;
        modified = true;
      }
    }
    // The second pass appends an element for each missing format, in the Hashtable's unspecified
    // key order. It sets the class attribute to the format object's class name, which the process
    // methods compare when they read it back.
    for (Enumeration enumeration = formats.keys(); enumeration.hasMoreElements(); )
    {
      String formatName = (String) enumeration.nextElement();
      LogMessageFormat messageFormat = (LogMessageFormat) formats.get(formatName);
      Element formatElement = findChildElement(element, TAG_LOG_MESSAGE_FORMAT, ATTR_FORMAT, formatName);
      if (formatElement == null)
      {
        formatElement = element.getOwnerDocument().createElement(TAG_LOG_MESSAGE_FORMAT);
        element.appendChild(formatElement);
        formatElement.setAttribute(ATTR_FORMAT, formatName);
        modified = true;
      }
      if (!formatElement.getAttribute(ATTR_CLASS).trim().equals(messageFormat.getClass().getName()))
      {
        formatElement.setAttribute(ATTR_CLASS, messageFormat.getClass().getName());
        modified = true;
      }
    }
    return modified;
  }
  
  protected Element appendLogWriterElement(Document document)
  {
    Element element = document.createElement(TAG_LOG_WRITER);
    Node root = document.getDocumentElement();
    Node child;
    // writers are placed before the first channel element
    for (child = root.getFirstChild(); child != null
            && !child.getNodeName().equals(TAG_LOG_CHANNEL); child = child.getNextSibling())
    {
    }
    // With no LogChannel child the writer goes last; either way definitions stay ahead of channel
    // elements, which appendLogChannelElement appends at the end.
    if (child != null)
    {
      root.insertBefore(element, child);
    }
    else
    {
      root.appendChild(element);
    }
    return element;
  }
  
  protected boolean modifyLogChannels(Document document)
  {
    boolean modified = false;
    // Only handler channels are visited, so LogChannel elements for channels the handler does not
    // have are never removed here.
    Enumeration enumeration = m_handler.channels();
    while (enumeration.hasMoreElements())
    {
      if (modifyLogChannel((MutableLogChannel) enumeration.nextElement(), document))
      {
        modified = true;
      }
    }
    return modified;
  }
  
  protected boolean modifyLogChannel(MutableLogChannel channel, Document document)
  {
    boolean modified = false;
    String name = channel.getName();
    // This enumeration is both the test for whether the channel has writers and the one drained
    // below.
    Enumeration enumeration = channel.writers();
    Element root = document.getDocumentElement();
    Element channelElement = findChildElement(root, TAG_LOG_CHANNEL, ATTR_NAME, name);
    // A channel needs an element only when its level differs from the default or it has writers;
    // otherwise an existing element is removed, so a channel at the default level with no writers
    // leaves no trace.
    if (!channel.getLevel().equals(m_handler.getDefaultLogLevel())
            || enumeration.hasMoreElements())
    {
      if (channelElement == null)
      {
        channelElement = appendLogChannelElement(document);
        // The root channel's name is empty, so its element gets an empty name attribute, which
        // processLogChannel reads back as the same empty name.
        channelElement.setAttribute(ATTR_NAME, name);
        modified = true;
      }
      String levelName = channelElement.getAttribute(ATTR_LEVEL).trim();
      // A level attribute is kept only for a non-default level: it is removed when the channel is
      // back at the default, rewritten when the name differs, and added when missing.
      if (levelName.length() > 0)
      {
        if (channel.getLevel().equals(m_handler.getDefaultLogLevel()))
        {
          channelElement.removeAttribute(ATTR_LEVEL);
          modified = true;
        }
        else if (!levelName.equals(channel.getLevel().getName()))
        {
          channelElement.setAttribute(ATTR_LEVEL, channel.getLevel().getName());
          modified = true;
        }
      }
      else if (!channel.getLevel().equals(m_handler.getDefaultLogLevel()))
      {
        channelElement.setAttribute(ATTR_LEVEL, channel.getLevel().getName());
        modified = true;
      }
      // References are synced only when the channel has writers, so a channel whose level differs
      // but has no writers keeps any LogWriter children it had.
      if (enumeration.hasMoreElements())
      {
        Hashtable writers = new Hashtable();
        while (enumeration.hasMoreElements())
        {
          LogWriter writer = (LogWriter) enumeration.nextElement();
          writers.put(writer.getName(), writer);
        }
        if (modifyLogChannelWriters(writers, channelElement))
        {
          modified = true;
        }
      }
    }
    else if (channelElement != null)
    {
      root.removeChild(channelElement);
      modified = true;
    }
    return modified;
  }
  
  protected boolean modifyLogChannelWriters(Hashtable writers, Element element)
  {
    boolean modified = false;
    NodeList children = element.getChildNodes();
    // Removes children that are not LogWriter references, or that name a writer the channel no
    // longer holds, stepping i back after each removal.
    for (int i = 0; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }
      Element child = (Element) node;
      if (child.getTagName().equals(TAG_LOG_WRITER))
      {
        String name = child.getAttribute(ATTR_NAME).trim();
        if (!writers.containsKey(name))
        {
          element.removeChild(child);
          i--;
          modified = true;
        }
      }
      else
      {
        element.removeChild(child);
        i--;
        modified = true;
      }
    }
    // Adds a bare name-only reference for each missing writer; the writer's settings stay in its
    // root-level definition.
    for (Enumeration enumeration = writers.keys(); enumeration.hasMoreElements(); )
    {
      String writerName = (String) enumeration.nextElement();
      Element writerElement = findChildElement(element, TAG_LOG_WRITER, ATTR_NAME, writerName);
      if (writerElement == null)
      {
        writerElement = element.getOwnerDocument().createElement(TAG_LOG_WRITER);
        element.appendChild(writerElement);
        writerElement.setAttribute(ATTR_NAME, writerName);
        modified = true;
      }
    }
    return modified;
  }
  
  /**
   * Channel elements are simply appended at the end, which keeps them behind the writer
   * definitions.
   */
  protected Element appendLogChannelElement(Document  document)
  {
    Element element = document.createElement(TAG_LOG_CHANNEL);
    document.getDocumentElement().appendChild(element);
    return element;
  }
  
  /**
   * Returns the first direct element child with the given tag whose trimmed attribute equals the
   * value, or null; deeper descendants are not searched. DOM returns an empty string for an absent
   * attribute, so searching for the empty name matches an element without a name attribute.
   */
  protected Element findChildElement(Element element, String tagName, String attributeName, String attributeValue)
  {
    Element found = null;
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength() && found == null; i++)
    {
      Node node = children.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }
      found = (Element) node;
      if (found.getTagName().equals(tagName))
      {
        if (!found.getAttribute(attributeName).trim().equals(attributeValue))
        {
          found = null;
        }
      }
      else
      {
        found = null;
      }
    }
    return found;
  }
  
  public void destroyManager() throws ServiceException
  {
    // The listener is removed first, so no callback synchronizes on a registrar after its field is
    // set to null below.
    m_handler.removeLogListener(this);
    // Clearing the active flag and notifying under the monitor wakes a thread blocked in wait();
    // it then leaves its do-while loop and drops its queue. The threads are not joined.
    synchronized (m_writerRegistrar)
    {
      m_writerRegistrar.setActive(false);
      m_writerRegistrar.notify();
    }
    m_writerRegistrar = null;
    synchronized (m_writerUnregistrar)
    {
      m_writerUnregistrar.setActive(false);
      m_writerUnregistrar.notify();
    }
    m_writerUnregistrar = null;
    synchronized (m_channelRegistrar)
    {
      m_channelRegistrar.setActive(false);
      m_channelRegistrar.notify();
    }
    m_channelRegistrar = null;
    // The remaining writer and channel MBeans are unregistered on the calling thread; failures are
    // printed, and a channel whose MBean is already gone is skipped silently.
    for (Enumeration enumeration = m_handler.writers(); enumeration.hasMoreElements();)
    {
      LogWriter writer = (LogWriter) enumeration.nextElement();
      unregisterWriter(writer.getName());
    }
    for (Enumeration enumeration = m_handler.channels(); enumeration.hasMoreElements();)
    {
      MutableLogChannel channel = (MutableLogChannel) enumeration.nextElement();
      unregisterChannel(channel);
    }
    // Fields are cleared last; initializeManager must run again before any other method is used.
    m_handler = null;
    m_context = null;
  }
  
  public Object getPublicManager()
  {
    return this;
  }
  
  public void writerRegistered(LogEvent event)
  {
    synchronized (m_writerRegistrar)
    {
      // The writer is looked up by name at event time, and a null result is dropped by addWriter;
      // the MBean work itself happens on WriterRegistrar's thread.
      m_writerRegistrar.addWriter(m_handler.getWriter(event.getWriterName()));
      m_writerRegistrar.notify();
    }
  }
  
  public void writerUnregistered(LogEvent event)
  {
    synchronized (m_writerUnregistrar)
    {
      // The name is queued rather than the writer; addWriterName does not lock, so it relies on
      // the monitor held here.
      m_writerUnregistrar.addWriterName(event.getWriterName());
      m_writerUnregistrar.notify();
    }
  }
  
  public void writerAdded(LogEvent logEvent)
  {
  }
  
  public void writerRemoved(LogEvent logEvent)
  {
  }
  
  public void channelCreated(LogEvent event)
  {
    synchronized (m_channelRegistrar)
    {
      // The new channel is fetched with false as the second argument and queued; a null result is
      // skipped by addChannel.
      m_channelRegistrar.addChannel(m_handler.getMutableChannel(event.getChannelName(), false));
      m_channelRegistrar.notify();
    }
  }
  
  /**
   * Wraps the writer in a model MBean and registers it with the agent under its name; any failure
   * is printed to standard error and otherwise ignored.
   */
  protected void registerWriter(LogWriter writer)
  {
    try
    {
      ExtendedModelMBean mbean = new ExtendedModelMBean(writer);
      m_context.getAgent().registerMBean(mbean, createWriterObjectName(writer));
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }
  
  protected void unregisterWriter(String name)
  {
    try
    {
      // Unregisters by name alone, which lets WriterUnregistrar work after the writer object is
      // gone from the handler.
      m_context.getAgent().unregisterMBean(createWriterObjectName(name));
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }
  
  protected void registerChannel(MutableLogChannel channel)
  {
    try
    {
      ExtendedModelMBean mbean = new ExtendedModelMBean(channel);
      m_context.getAgent().registerMBean(mbean, createChannelObjectName(channel));
      // This Level attribute-change listener routes channel level edits made through JMX to
      // handleNotification; an exception during registration skips it.
      mbean.addAttributeChangeNotificationListener(this, "Level", null);
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }
  
  protected void unregisterChannel(MutableLogChannel channel)
  {
    try
    {
      m_context.getAgent().unregisterMBean(createChannelObjectName(channel));
    }
    catch (InstanceNotFoundException exception)
    {
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }
  
  protected ObjectName createWriterObjectName(LogWriter writer) throws MalformedObjectNameException
  {
    return createWriterObjectName(writer.getName());
  }
  
  /**
   * The domain is the embeddor name, with the keys name and type; a writer w becomes
   * domain:name=w,type=csf.log.writer. A name with a comma, equals sign, colon or quote makes the
   * constructor throw, which the callers catch and print.
   */
  protected ObjectName createWriterObjectName(String name) throws MalformedObjectNameException
  {
    Hashtable properties = new Hashtable();
    properties.put(ATTR_NAME, name);
    properties.put(ATTR_TYPE, "csf.log.writer");
    return new ObjectName(m_context.getEmbeddorName(), properties);
  }
  
  protected ObjectName createChannelObjectName(MutableLogChannel channel)
          throws MalformedObjectNameException
  {
    Hashtable properties = new Hashtable();
    String name = channel.getName();
    // The empty root name is published as <root>, the same spelling the configuration document
    // uses.
    if (name.equals(""))
    {
      name = "<root>";
    }
    properties.put(ATTR_NAME, name);
    properties.put(ATTR_TYPE, "csf.log.channel");
    return new ObjectName(m_context.getEmbeddorName(), properties);
  }
  
  /**
   * Daemon thread that registers queued channels as MBeans away from the caller's thread; its
   * queue and flag are guarded by this object's monitor, which channelCreated and destroyManager
   * hold while notifying.
   */
  private static class ChannelRegistrar extends Thread
  {
    /**
     * Pending channels in arrival order, removed from the front.
     */
    private ArrayList         m_queue;
    /**
     * Cleared by destroyManager to end run(); it must be set before start().
     */
    private boolean           m_active;	
    /**
     * Manager whose registerChannel does the work; the class is static, so the link is held
     * explicitly.
     */
    private final LogManagerImpl owner;
    
    public ChannelRegistrar(LogManagerImpl manager)
    {
      owner = manager;
      setDaemon(true);
      setName(manager.m_context.getKernelName() + ".log-channel-registrar");
      m_queue = new ArrayList();
      m_active = false;
    }
    
    public void setActive(boolean active)
    {
      m_active = active;
    }
    
    public boolean isActive()
    {
      return m_active;
    }
    
    /**
     * Ignores null and channels already queued, so several events for one channel before a drain
     * register it once.
     */
    public void addChannel(MutableLogChannel channel)
    {
      if (channel != null)
      {
        synchronized (this)
        {
          if (!m_queue.contains(channel))
          {
            m_queue.add(channel);
          }
        }
      }
    }
    
    public void run()
    {
      do
      {
        synchronized (this)
        {
          try
          {
            // Waits only while active with nothing queued, so items queued while this thread was
            // not waiting are not left for a later wake-up. An interrupt just ends this pass, and
            // the loop runs again while the thread is active.
            if (isActive() && m_queue.isEmpty())
            {
              wait();
            }
            // Unlike the writer threads, this drain stops as soon as the thread is deactivated,
            // and channels still queued are discarded by the clear below.
            while (isActive() && m_queue.size() > 0)
            {
              MutableLogChannel channel = (MutableLogChannel) m_queue.remove(0);
              // registerChannel runs while this monitor is held, so channelCreated blocks until
              // the current drain finishes.
              owner.registerChannel(channel);
            }
          }
          catch (InterruptedException exception)
          {
          }
        }
      } while (isActive());
      // The queue is dropped once the loop ends; the thread is not restarted.
      m_queue.clear();
      m_queue = null;
    }
  }
  
  /**
   * Daemon thread that unregisters writer MBeans by name, fed by writerUnregistered under this
   * object's monitor.
   */
  private static class WriterUnregistrar extends Thread
  {
    private ArrayList         m_queue;
    private boolean           m_active;
    private final LogManagerImpl owner;
    
    public WriterUnregistrar(LogManagerImpl manager)
    {
      owner = manager;
      setDaemon(true);
      setName(manager.m_context.getKernelName() + ".log-writer-unregistrar");
      m_queue = new ArrayList();
      m_active = false;
    }
    
    public void setActive(boolean active)
    {
      m_active = active;
    }
    
    public boolean isActive()
    {
      return m_active;
    }
    
    /**
     * Does not lock by itself, so callers must hold this object's monitor, as writerUnregistered
     * does. Null and already-queued names are ignored.
     */
    public void addWriterName(String name)
    {
      if (name != null && !m_queue.contains(name))
      {
        m_queue.add(name);
      }
    }
    
    public void run()
    {
      do
      {
        synchronized (this)
        {
          try
          {
            // Same wait handshake as ChannelRegistrar: it waits only while active with an empty
            // queue.
            if (isActive() && m_queue.isEmpty())
            {
              wait();
            }
            // The drain does not check isActive, so names queued before deactivation are still
            // unregistered in the final pass.
            while (m_queue.size() > 0)
            {
              String name = (String) m_queue.remove(0);
              owner.unregisterWriter(name);
            }
          }
          catch (InterruptedException exception)
          {
          }
        }
      } while (isActive());
      m_queue.clear();
      m_queue = null;
    }
  }
  
  /**
   * Daemon thread that registers queued writers as MBeans, fed by writerRegistered under this
   * object's monitor.
   */
  private static class WriterRegistrar extends Thread
  {
    private ArrayList         m_queue;
    private boolean           m_active;
    private final LogManagerImpl owner;
    
    public WriterRegistrar(LogManagerImpl manager)
    {
      owner = manager;
      setDaemon(true);
      setName(manager.m_context.getKernelName() + ".log-writer-registrar");
      m_queue = new ArrayList();
      m_active = false;
    }
    
    public void setActive(boolean active)
    {
      m_active = active;
    }
    
    public boolean isActive()
    {
      return m_active;
    }
    
    /**
     * Takes this object's monitor itself, which is reentrant when called from writerRegistered;
     * null and already-queued writers are ignored.
     */
    public void addWriter(LogWriter writer)
    {
      if (writer != null)
      {
        synchronized (this)
        {
          if (!m_queue.contains(writer))
          {
            m_queue.add(writer);
          }
        }
      }
    }
    
    public void run()
    {
      do
      {
        synchronized (this)
        {
          try
          {
            if (isActive() && m_queue.isEmpty())
            {
              wait();
            }
            // Drains the whole queue even after deactivation, as WriterUnregistrar does, before
            // the do-while checks isActive.
            while (m_queue.size() > 0)
            {
              LogWriter writer = (LogWriter) m_queue.remove(0);
              owner.registerWriter(writer);
            }
          }
          catch (InterruptedException exception)
          {
          }
        }
      } while (isActive());
      // The queue is released when the thread ends.
      m_queue.clear();
      m_queue = null;
    }
  }
}
