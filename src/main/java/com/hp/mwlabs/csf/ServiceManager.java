package com.hp.mwlabs.csf;

import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceDescriptor;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.ServiceHandle;
import com.hp.mw.csf.Target;

import java.net.URL;
import java.util.Map;

import javax.naming.event.EventDirContext;

import org.w3c.dom.Document;

/**
 * The ServiceManager defines the implicit, runtime behavior of services, ie.:
 * 
 * <ul>
 * <li> Loading service classes
 * <li> Creating service instances and injecting service manager dependencies
 * <li> Initializing and starting services
 * <li> Stopping and destroying services
 * <li> Reloading services
 * <li> Installing services
 * <li> Uninstalling services
 * </ul>
 * 
 * One service manager is created per service, and encapsulates all management tasks,
 * ie., conversion of service descriptors into service objects, providing access to the
 * services for use by clients, tracking the state of the services, and maintaining their
 * life cycle.
 */

public interface ServiceManager extends ServiceHandle, Target
{
	/* ------------------------- *
	 * Read-only Bean Properties *
	 * ------------------------- */

	/**
	 * Returns the service name.
	 **/
	
	String getName() ;
	
	/**
	 * Returns the service full name.
	 **/
	
	String getFullName() ;

	/**
	 * Returns the service deployment URL, eg. file:///deploy/foo.xservice.
	 **/
	
	URL getDeploymentURL() ;

	/**
	 * Returns the service archive URL, or null if no archive.
	 **/
	
	URL getArchiveURL() ;

	/**
	 * Returns the service object, or null if not created.
	 **/
	
	Object getService() ;
	
	/**
	 * Returns the service context, or null if not created.
	 **/
	
	ServiceContext getServiceContext() ;
	
	/**
	 * Returns the service handle for the service managed, or null if not created. The service
	 * handle is a standard interface. The manager interface is not standard.
	 **/

	ServiceHandle getServiceHandle() ;
	
	/**
	 * Returns the service registry (a naming registry).
	 **/
	
	EventDirContext getServiceRegistry() ;

	/**
	 * Returns the safe (ie. checked for access rights) service registry.
	 **/
	
	EventDirContext getSafeServiceRegistry() ;
	
	/**
	 * Returns the service managers registry (a naming registry).
	 **/
	
	EventDirContext getManagerRegistry() ;

	/**
	 * Returns the service classloader.
	 **/
	
	ClassLoader getClassLoader() ;

	/**
	 * Returns the service threadcontext.
	 **/
	
	Map getThreadContext() ;

	/**
	 * Returns the service descriptor.
	 **/
	
	ServiceDescriptor getDescriptor() ;
	
	/* ------------------ *
	 * Lifecycle          *
	 * ------------------ */

	/**
	 * Creates a managed service instance, and injects service dependencies, if any.
	 * 
	 * @param descriptor Deployment descriptor.
	 **/
	
	void create(DeploymentDescriptor descriptor) throws ServiceException ;

	/**
	 * Initializes a service.
	 **/
	
	void initialize() throws ServiceException ;

	/**
	 * Starts a service.
	 **/
	
	void startService() throws ServiceException ;
		
	/**
	 * Stops a service.
	 **/
	
	void stopService() throws ServiceException ;
	
	/**
	 * Destroys the managed service instance.
	 **/
	
	void destroy() throws ServiceException ;
	
	/**
	 * Reloads (ie destroy+create+initialize+start) the managed service instance.
	 **/
	
	void reload(DeploymentDescriptor descriptor) throws ServiceException ;

	/* ------------------ *
	 * Service Management *
	 * ------------------ */

	/**
	 * Installs a service.
	 *
	 * @param  name Service name.
	 * @param  archiveURL Service archive URL, or null if none.
	 * @param  descriptorURL Service descriptor URL, or null if none.
	 * @param  configurationURL Service configuration URL, or null if none.
	 * @param  reload Configuration reload frequency in seconds, or null.
	 * @param  className Service implementation class, or null if unspecified.
	 * @param  interfaces Registered interfaces, "name@version,...", or null.
	 * @param  archives Class path archives, "url;url", or null.
	 * @param  exports Exported packages, "package@version,...", or null.
	 * @param  imports Imported packages, "package@version,...", or null.
	 */
	
	void installService
		( String  name
		, String  archiveURL
		, String  descriptorURL
		, String  configurationURL
		, Integer reload
		, String  className
		, String  interfaces
		, String  archives
		, String  exports
		, String  imports
		) 
		throws ServiceException ;
		
	/**
	 * Uninstalls a service.
	 *
	 * @param  fullName Service full name.
	 **/
	
	void uninstallService(String fullName) throws ServiceException ;

	/**
	 * Takes an already parsed bootstrap DOM document. Unlike the lifecycle and management methods,
	 * this declares no checked exception.
	 */
	void deploy(Document bootstrap) ;
	
	/**
	 * Counterpart of deploy, taking the same kind of bootstrap document. It also declares no
	 * checked exception.
	 */
	void undeploy(Document bootstrap) ;
}
