/*
 * Wraps one MBeanServer to find MBeans that can take a deployment and to hand them an archive. An
 * MBean counts as a target when it declares an operation named deploy that takes a String and a
 * two-dimensional String array. isTarget tests for that operation, supportsMimeType asks the MBean
 * which MIME types it accepts, and deploy invokes the operation. Each of these three rereads the
 * MBean's metadata from the server, so nothing is cached between calls. deploy repeats the
 * signature search itself, so it fails softly, returning false, on an MBean that isTarget would
 * reject.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import java.net.URL;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class DeploymentHelper
	{
	/**
	 * Holds the class name as a key for resource lookups.
	 */
	public static final String CLASS=DeploymentHelper.class.getName();
	/**
	 * Fixed at construction; every query and invocation in this class goes to this server.
	 */
	private MBeanServer m_server;

	public DeploymentHelper( MBeanServer server )
		{
		m_server=server;
		}

	/**
	 * Compares identity rather than equals, so this is true only for the very object given to the
	 * constructor.
	 */
	public boolean isServer( MBeanServer server )
		{ 
		return m_server==server;
		}

	public Set queryNames() throws MalformedObjectNameException
		{
		// The pattern "*:*" matches any domain and any key list, so every MBean registered on the
		// server is returned.
		return queryNames( "*:*" );
		}

	public Set queryNames( String spec ) throws MalformedObjectNameException
		{
		// A malformed pattern throws here, before the server is queried.
		return queryNames( new ObjectName( spec ) );
		}

	public Set queryNames( ObjectName target )
		{
		// A null query expression applies no filter beyond the name pattern.
		return m_server.queryNames( target, null );
		}

	public boolean isTarget( ObjectName target ) throws InstanceNotFoundException, IntrospectionException, ReflectionException
		{
		boolean result=false;
		MBeanInfo info=m_server.getMBeanInfo( target );
		if ( info!=null )
			{
			MBeanOperationInfo[] operations=info.getOperations();
			// The loop stops at the first overload with the expected signature; a deploy operation
			// with any other signature, such as one taking only a String, does not make the MBean
			// a target.
			for ( int i=0; i<operations.length && !result; i++ )
				if ( operations[i].getName().equals( "deploy" ) )
					{
					MBeanParameterInfo[] parameters=operations[i].getSignature();
					// "[[Ljava.lang.String;" is the JVM class name of String[][].
					if ( parameters.length==2 && parameters[0].getType().equals( "java.lang.String" ) && parameters[1].getType().equals( "[[Ljava.lang.String;" ) )
						result=true;
					}
			}
		return result;
		}

	public boolean supportsMimeType( ObjectName target, String mimeType ) throws InstanceNotFoundException, IntrospectionException, ReflectionException, MBeanException
		{
		boolean result=false;
		MBeanInfo info=m_server.getMBeanInfo( target );
		if ( info!=null )
			{
			MBeanOperationInfo[] operations=info.getOperations();
			MBeanFeatureInfo op=null;
			// Looks for a no-argument getDeployableMimeTypes whose return type is String[], whose
			// JVM class name is "[Ljava.lang.String;".
			for ( int i=0; i<operations.length && op==null; i++ )
				if ( operations[i].getName().equals( "getDeployableMimeTypes" ) && operations[i].getSignature().length==0 && operations[i].getReturnType().equals( "[Ljava.lang.String;" ) )
					op=operations[i];
			// An MBean without that operation is taken to accept any MIME type, so the result is
			// true. Otherwise the match is an exact, case-sensitive equals, so "text/xml" does not
			// match "Text/XML", and a null array gives false.
			if ( op!=null )
				{
				String[] mimeTypes=(String[]) m_server.invoke( target, op.getName(), new Object[0], new String[0] );
				if ( mimeTypes!=null )
					for ( int i=0; i<mimeTypes.length && !result; i++ )
						result=mimeType.equals( mimeTypes[i] );
				}
			else
				result=true;
			}
		return result;
		}

	public boolean deploy( ObjectName target, URL archive, String mimeType ) throws InstanceNotFoundException, IntrospectionException, ReflectionException, MBeanException
		{
		boolean result=false;
		MBeanInfo info=m_server.getMBeanInfo( target );
		if ( info!=null )
			{
			MBeanOperationInfo[] operations=info.getOperations();
			MBeanFeatureInfo op=null;
			for ( int i=0; i<operations.length && op==null; i++ )
				if ( operations[i].getName().equals( "deploy" ) )
					{
					MBeanParameterInfo[] parameters=operations[i].getSignature();
					if ( parameters.length==2 && parameters[0].getType().equals( "java.lang.String" ) && parameters[1].getType().equals( "[[Ljava.lang.String;" ) )
						op=operations[i];
					}
			if ( op!=null )
				{
				// The first argument is passed as null. The second is a single-row table holding
				// the archive URL and the MIME type, for example {{"file:/tmp/a.jar", mimeType}}.
				Object[] args=new Object[2];
				args[0]=null;
				args[1]=new String[][]{{ archive.toString(), mimeType }};
				String[] signature=new String[2];
				signature[0]="java.lang.String";
				signature[1]="[[Ljava.lang.String;";
				// The value returned by invoke is ignored, so true means only that the call threw
				// nothing. False means that no deploy operation with this signature exists.
				m_server.invoke( target, op.getName(), args, signature );
				result=true;
				}
			else
				result=false;
			}
		return result;
		}
	}
