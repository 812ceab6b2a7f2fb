/*
 * Loads classes through its inherited lookup first, then through per-package ServiceClassLoader
 * delegates registered by installPackage. The package map is created lazily by installPackage,
 * dropped by initializeManager and destroyManager, and read by findClass and the version queries.
 * Once a class loads through a delegate, that package's entry can no longer be replaced.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.common.lang.GenericClassLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class PackageManagerImpl extends GenericClassLoader
  implements PackageManager, Manager
{

  public PackageManagerImpl(ClassLoader classLoader)
  {
    super(classLoader);
  }

  public synchronized void initializeManager(ManagerAnchor anchor, Configuration configuration)
    throws ServiceException
  {
    // Drops any registered packages and resets the guard; installPackage recreates the map.
    m_useCount = 0;
    m_packages = null;
  }

  public void reconfigureManager(Configuration configuration)
  {
    throw new UnsupportedOperationException();
  }

  public synchronized void destroyManager()
    throws ServiceException
  {
    if(m_packages != null)
    {
      m_packages.clear();
      m_packages = null;
    }
  }

  public Object getPublicManager()
  {
    return this;
  }

  /**
   * Returns the version in effect afterwards. With 1.2 registered, installing 1.10 keeps 1.2,
   * while installing 1.1 replaces it unless the entry is already used.
   */
  public synchronized String installPackage(String service, String name, String version, ServiceClassLoader classLoader)
  {
    if(m_packages == null)
      m_packages = new HashMap();
    PackageEntry entry = (PackageEntry)m_packages.get(name);
    if(entry == null)
    {
      entry = new PackageEntry();
      m_packages.put(name, entry);
    }
    String result = version;
    // Only replace the registered package with an older version, and only while no class was loaded from it.
    if(entry.loader == null || compareVersions(version, entry.version) < 0)
    {
      if(!entry.used)
      {
        entry.service = service;
        entry.name = name;
        entry.version = version;
        entry.loader = classLoader;
      } else
      {
        result = entry.version;
      }
    } else
    {
      result = entry.version;
    }
    return result;
  }

  /**
   * Runs under this loader's lock, so a nested findClass from a delegate on the same thread fails
   * at once rather than recursing. If the delegate also finds nothing, the inherited lookup's
   * exception is rethrown.
   */
  protected synchronized Class findClass(String className)
    throws ClassNotFoundException
  {
    // Guards against recursion through the delegate loaders.
    if(m_useCount > 0)
      throw new ClassNotFoundException("Already attempting to load class.");
    Class loadedClass;
    try
    {
      m_useCount++;
      loadedClass = super.findClass(className);
    }
    catch(ClassNotFoundException e)
    {
      loadedClass = loadClassViaDelegate(className);
      if(loadedClass == null)
        throw e;
    }
    finally
    {
      // Decremented in finally so a failed lookup never leaves the guard set.
      m_useCount--;
    }
    return loadedClass;
  }

  /**
   * Any Throwable from the delegate becomes null, and a successful load marks the entry used.
   */
  protected Class loadClassViaDelegate(String className)
  {
    Class loadedClass = null;
    if(m_packages != null)
      try
      {
        String packageName = getPackageNameFromClassName(className);
        PackageEntry entry = (PackageEntry)m_packages.get(packageName);
        if(entry != null && entry.loader != null)
        {
          loadedClass = entry.loader.loadClass(className);
          entry.used = true;
        }
      }
      catch(Throwable throwable) { }
    return loadedClass;
  }

  /**
   * a.b.C gives a.b, and a name without a dot gives the empty package.
   */
  protected String getPackageNameFromClassName(String className)
  {
    int index = className.lastIndexOf('.');
    if(index < 0)
      return "";
    else
      return className.substring(0, index);
  }

  public String getClassVersion(String className)
  {
    return getPackageVersion(getPackageNameFromClassName(className));
  }

  /**
   * Takes the first non-blank value of this loader's package, the delegate's package descriptor
   * and the installed version, and falls back to 0.
   */
  public synchronized String getPackageVersion(String packageName)
  {
    String version = null;
    Package pkg = getPackage(packageName);
    if(pkg != null)
      version = pkg.getSpecificationVersion();
    if((version == null || version.trim().length() == 0) && m_packages != null)
    {
      PackageEntry entry = (PackageEntry)m_packages.get(packageName);
      if(entry != null)
      {
        pkg = entry.loader.getPackageDescriptor(packageName);
        if(pkg != null)
          version = pkg.getSpecificationVersion();
        if(version == null || version.trim().length() == 0)
          version = entry.version;
      }
    }
    if(version == null || version.trim().length() == 0)
      version = "0";
    return version;
  }

  /**
   * Returns -1, 0 or 1, comparing dot-separated parts as integers; null versions and missing or
   * non-numeric parts count as 0, so 1 equals 1.0 and 1.10 exceeds 1.2.
   */
  public int compareVersions(String version1, String version2)
  {
    if(version1 == null)
      version1 = "0";
    if(version2 == null)
      version2 = "0";
    StringTokenizer tokenizer1 = new StringTokenizer(version1, ".", false);
    StringTokenizer tokenizer2 = new StringTokenizer(version2, ".", false);
    int part1;
    int part2;
    do
    {
      if(!tokenizer1.hasMoreTokens() && !tokenizer2.hasMoreTokens())
        return 0;
      String token1 = null;
      String token2 = null;
      if(tokenizer1.hasMoreTokens())
        token1 = tokenizer1.nextToken();
      if(tokenizer2.hasMoreTokens())
        token2 = tokenizer2.nextToken();
      if(token1 == null && token2 == null)
        return 0;
      part1 = parseInt(token1, 0);
      part2 = parseInt(token2, 0);
      if(part1 < part2)
        return -1;
    } while(part1 <= part2);
    // Reached only when a part of the first version is greater.
    return 1;
  }

  /**
   * Null, non-numeric or overflowing input gives the default.
   */
  public int parseInt(String value, int defaultValue)
  {
    try
    {
      return Integer.parseInt(value);
    }
    catch(NumberFormatException e)
    {
      return defaultValue;
    }
  }

  private int m_useCount;
  private Map m_packages;
  private class PackageEntry
  {

    String service;
    String name;
    String version;
    ServiceClassLoader loader;
    /**
     * Set once a class loads through loader and never cleared.
     */
    boolean used;

    PackageEntry()
    {
      used = false;
    }
  }

}
