package com.hp.mwlabs.csf;

import com.hp.mw.common.lang.LocalizedIllegalAccessError;
import com.hp.mwlabs.common.naming.CompoundNamingEnumeration;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingListener;

/**
 * Implementation of a service specific service registry.
 *
 */
public class SafeServiceRegistryImpl
    implements EventDirContext {

    /**
     * Fully qualified class name, passed as the first argument to every
     * LocalizedIllegalAccessError this view throws.
     */
    public static final String CLASS = SafeServiceRegistryImpl.class.getName();

    // The child context, consulted first
    private EventDirContext m_childContext = null;

    // The parent context, may be null
    private EventDirContext m_parentContext = null;

    /**
     * Constructs a service specific service registry.
     *
     * @param childContext the child context
     * @param parentContext the parent context
     * @exception NullPointerException if the specified child context
     * is null
     */
     public SafeServiceRegistryImpl(EventDirContext childContext, EventDirContext parentContext) {

        // Both fields are assigned before the null check, but the check still throws, so no usable
        // instance ever has a null child context.
        m_childContext = childContext;
        m_parentContext = parentContext;

        // Every read method calls the child context without a null test, so this check is what
        // keeps them from failing with a NullPointerException later.
        if (m_childContext == null) {
            throw new NullPointerException("Child context must not be null.");
        }
    }


    ////////////////////////////////////////
    /////    javax.naming.Context      /////
    ////////////////////////////////////////

    /**
     * Return the unique binding in either the child or parent context.
     */
    public Object lookup(Name name) throws NamingException {

        Object result = null;

        try {
            // Any NamingException from the child, including name-not-found, sends the lookup to
            // the parent.
            result = m_childContext.lookup(name);
        }

        catch (NamingException ex) {

            if (m_parentContext != null) {
                // The parent is asked only for the last component of the name, so a child-relative
                // path is reduced to its leaf before it reaches the parent. An exception from the
                // parent propagates to the caller.
                result = m_parentContext.lookup(getSimpleName(name));
            }
            else {
                throw ex;
            }
        }

        return result;
    }

    /**
     * Return the unique binding in either the child or parent context.
     */
    public Object lookup(String name) throws NamingException {

        Object result = null;

        try {
            // Any NamingException from the child sends the lookup to the parent.
            result = m_childContext.lookup(name);
        }

        catch (NamingException ex) {

            if (m_parentContext != null) {
                // For a string name the leaf is the text after the last '.', so "a.b.c" is looked
                // up in the parent as "c".
                result = m_parentContext.lookup(getSimpleName(name));
            }
            else {
                throw ex;
            }
        }

        return result;
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void bind(Name name, Object obj) throws NamingException {
        // This view is read-only. Every binding, attribute, subcontext and environment change
        // throws an Error, not a NamingException, so callers that catch only NamingException will
        // not handle it.
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void bind(String name, Object obj) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }


    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void rebind(Name name, Object obj) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void rebind(String name, Object obj) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void unbind(Name name) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void unbind(String name) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, oldName);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void rename(String oldName, String newName) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, oldName);
    }

    /**
     * Return the bindings in either the child or parent context.
     */
    public NamingEnumeration list(Name name) throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        // The child is listed first, so its exception propagates before the parent is queried.
        NamingEnumeration childEnum  = m_childContext.list(name);

        if (m_parentContext != null) {
            // The parent is listed under the full name, unlike lookup, which reduces the name to
            // its leaf.
            parentEnum = m_parentContext.list(name);
        }

        // The parent enumeration goes in first and may be null when there is no parent context.
        // Duplicate names present in both contexts are not filtered here.
        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the bindings in either the child or parent context.
     */
    public NamingEnumeration list(String name) throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.list(name);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.list(name);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the bindings in either the child or parent context.
     */
    public NamingEnumeration listBindings(Name name) throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.listBindings(name);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.listBindings(name);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the bindings in either the child or parent context.
     */
    public NamingEnumeration listBindings(String name) throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.listBindings(name);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.listBindings(name);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }


    /**
     * Destroying a subcontext is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void destroySubcontext(Name name) throws NamingException {
        // The child's namespace name is added to the error arguments. Computing it can itself
        // throw a NamingException before the access error is raised.
        throw new LocalizedIllegalAccessError(CLASS, -99, m_childContext.getNameInNamespace(), name);
    }

    /**
     * Destroying a subcontext is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void destroySubcontext(String name) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, m_childContext.getNameInNamespace(), name);
    }

    /**
     * Creating a subcontext is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public Context createSubcontext(Name name) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Creating a subcontext is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public Context createSubcontext(String name) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Return the binding in either the child or parent context.
     */
    public Object lookupLink(Name name) throws NamingException {
        Object result = null;
        // Kept so that when both contexts fail, the child's failure is the one reported.
        NamingException childEx = null;
        NamingException parentEx = null;

        // First, look in the local context
        try {
            result = m_childContext.lookupLink(name);
        }

        catch (NamingException ex) {
            result = null;
            childEx = ex;
        }

        // Next, look in the parent context if specified and the child has no binding
        if (m_parentContext != null && result == null) {
            try {
                result = m_parentContext.lookupLink(name);
            }

            catch (NamingException ex) {
                parentEx = ex;
                if (childEx != null) {
                    // When both lookups fail, the child's exception wins over the parent's.
                    throw childEx;
                }
                else {
                    // Reached only when the child returned null without failing; the parent's
                    // exception is thrown.
                    throw parentEx;
                }
            }
        }

        // Also covers a lookup that returned null without throwing, so this method never returns
        // null.
        if (result == null) {
            throw new NamingException("Failed to lookup link for " + name);
        }

        return result;
    }

    /**
     * Return the binding in either the child or parent context.
     */
    public Object lookupLink(String name) throws NamingException {
        Object result = null;
        NamingException childEx = null;
        NamingException parentEx = null;

        // First, look in the local context
        try {
            result = m_childContext.lookupLink(name);
        }

        catch (NamingException ex) {
            result = null;
            childEx = ex;
        }

        // Next, look in the parent context if specified and the child has no binding
        if (m_parentContext != null && result == null) {
            try {
                result = m_parentContext.lookupLink(name);
            }

            catch (NamingException ex) {
                parentEx = ex;
                if (childEx != null) {
                    // When both lookups fail, the child's exception wins over the parent's.
                    throw childEx;
                }
                else {
                    // Reached only when the child returned null without failing; the parent's
                    // exception is thrown.
                    throw parentEx;
                }
            }
        }

        // Also covers a lookup that returned null without throwing, so this method never returns
        // null.
        if (result == null) {
            throw new NamingException("Failed to lookup link for " + name);
        }
        return result;
    }

    /**
     * Return the parser in the local context.
     */
    public NameParser getNameParser(Name name) throws NamingException {
        // Parsing, name composition, environment, schema and namespace name come from the child
        // only; the parent is never consulted.
        return m_childContext.getNameParser(name);
    }

    /**
     * Return the parser in the local context.
     */
    public NameParser getNameParser(String name) throws NamingException {
        return m_childContext.getNameParser(name);
    }


    /**
     * Return the composite name in the local context.
     */
    public Name composeName(Name name, Name prefix) throws NamingException {
        return m_childContext.composeName(name, prefix);
    }

    /**
     * Return the composite name in the local context.
     */
    public String composeName(String name, String prefix) throws NamingException {
        return m_childContext.composeName(name, prefix);
    }

    /**
     * Updating the context properties is not allowed; always throws an exception.
     */
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Environment changes use error code -98, while binding changes use -99.
        throw new LocalizedIllegalAccessError(CLASS, -98);
    }

    /**
     * Updating the context properties is not allowed; always throws an exception.
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -98);
    }

    /**
     * Return the environment properties in the local context.
     */
    public Hashtable getEnvironment() throws NamingException {
        return m_childContext.getEnvironment();
    }

    /**
     * Closing the context is not allowed in the service specific view,
     * always throws an exception.
     */
    public void close() throws NamingException {
        // Closing this view would close nothing underneath. It always throws, and computing the
        // child's namespace name can throw first.
        throw new LocalizedIllegalAccessError(CLASS, -98, m_childContext.getNameInNamespace());
    }

    /**
     * Return the name in namespace in the local context.
     */
    public String getNameInNamespace() throws NamingException {
        return m_childContext.getNameInNamespace();
    }



    ////////////////////////////////////////
    ///// javax.naming.directory.DirContext
    ////////////////////////////////////////

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void bind(Name name, Object obj, Attributes attribs) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void bind(String name, Object obj, Attributes attribs) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     *
     */
    public void rebind(Name name, Object obj, Attributes attribs) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void rebind(String name, Object obj, Attributes attribs) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public DirContext createSubcontext(Name name, Attributes attribs) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
     }

    /**
     * Updating bindings is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public DirContext createSubcontext(String name, Attributes attribs) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
     }

    /**
     * Return the attributes in either the child or parent context.
     */
    public Attributes getAttributes(Name name) throws NamingException {

        Attributes attribs = null;

        // Existence is tested with a full child lookup; a name the child lacks goes to the parent.
        if (lookupChild(name) != null) {
            attribs = m_childContext.getAttributes(name);
        }

        else if (m_parentContext != null) {
            // Reached when the child has no binding or one bound to null. With no parent context
            // the result is null.
            attribs = m_parentContext.getAttributes(name);
        }

        return attribs;
    }

    /**
     * Return the attributes in either the child or parent context.
     */
    public Attributes getAttributes(String name) throws NamingException {

        Attributes attribs = null;

        if (lookupChild(name) != null) {
            attribs = m_childContext.getAttributes(name);
        }

        else if (m_parentContext != null) {
            attribs = m_parentContext.getAttributes(name);
        }

        return attribs;
    }

    /**
     * Return the attributes in either the child or parent context.
     */
    public Attributes getAttributes(Name name, String[] attribIds)  throws NamingException {

        Attributes attribs = null;

        if (lookupChild(name) != null) {
            attribs = m_childContext.getAttributes(name, attribIds);
        }

        else if (m_parentContext != null) {
            attribs = m_parentContext.getAttributes(name, attribIds);
        }

        return attribs;
    }

    /**
     * Return the attributes in either the child or parent context.
     */
    public Attributes getAttributes(String name, String[] attribIds)  throws NamingException {

        Attributes attribs = null;

        if (lookupChild(name) != null) {
            attribs = m_childContext.getAttributes(name, attribIds);
        }

        else if (m_parentContext != null) {
            attribs = m_parentContext.getAttributes(name, attribIds);
        }

        return attribs;
    }

    /**
     * Updating attributes is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void modifyAttributes(Name name, int i, Attributes attribs) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating attributes is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void modifyAttributes(String name, int i, Attributes attribs) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating attributes is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void modifyAttributes(Name name, ModificationItem[] items) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Updating attributes is not allowed in the service specific registry view;
     * always throws an exception indicating rights to access the object
     * have not been granted.
     */
    public void modifyAttributes(String name, ModificationItem[] items) throws NamingException {
        throw new LocalizedIllegalAccessError(CLASS, -99, name);
    }

    /**
     * Return the schema in the local context.
     */
    public DirContext getSchema(Name name) throws NamingException {
        return m_childContext.getSchema(name);
    }

    /**
     * Return the schema in the local context.
     */
    public DirContext getSchema(String name) throws NamingException {
        return m_childContext.getSchema(name);
    }

    /**
     * Return the schema definition in the local context.
     */
    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        return m_childContext.getSchemaClassDefinition(name);
    }

    /**
     * Return the schema definition in the local context.
     */
    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        return m_childContext.getSchemaClassDefinition(name);
    }

    /**
     * Return the search results in either the child or parent context.
     */
    public NamingEnumeration search(Name name, Attributes attribs, String[] attribIds)
        throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        // Child search runs first, so its exception prevents the parent search.
        NamingEnumeration childEnum  = m_childContext.search(name, attribs, attribIds);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.search(name, attribs, attribIds);
        }

        // Parent results are passed first and may be null. The same arguments are passed unchanged
        // to both contexts.
        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the search results in either the child or parent context.
     */
    public NamingEnumeration search(String name, Attributes attribs, String[] attribIds)
        throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.search(name, attribs, attribIds);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.search(name, attribs, attribIds);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the search results in either the child or parent context.
     */
    public NamingEnumeration search(Name name, Attributes attribs)
        throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.search(name, attribs);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.search(name, attribs);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the search results in either the child or parent context.
     */
    public NamingEnumeration search(String name, Attributes attribs)
        throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.search(name, attribs);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.search(name, attribs);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the search results in either the child or parent context.
     */
    public NamingEnumeration search(Name name, String filter, SearchControls searchControls)
        throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.search(name, filter, searchControls);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.search(name, filter, searchControls);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the search results in either the child or parent context.
     */
    public NamingEnumeration search(String name, String filter, SearchControls searchControls)
        throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.search(name, filter, searchControls);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.search(name, filter, searchControls);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }


    /**
     * Return the search results in either the child or parent context.
     */
    public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs,
        SearchControls cons) throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.search(name, filterExpr, filterArgs, cons);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.search(name, filterExpr, filterArgs, cons);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }

    /**
     * Return the search results in either the child or parent context.
     */
    public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs,
        SearchControls cons) throws NamingException {

        Object      result      = null;
        NamingEnumeration parentEnum = null;
        NamingEnumeration childEnum  = m_childContext.search(name, filterExpr, filterArgs, cons);

        if (m_parentContext != null) {
            parentEnum = m_parentContext.search(name, filterExpr, filterArgs, cons);
        }

        return new CompoundNamingEnumeration(parentEnum, childEnum);
    }


    ////////////////////////////////////////
    //// javax.naming.event.EventContext  //
    ////////////////////////////////////////

    /**
     * Adds a naming listener.
     */
    public void addNamingListener(Name target, int scope, NamingListener l)
        throws NamingException {

        // The same listener is registered on both contexts, so it can receive events from either.
        // If the child registration throws, the parent is never registered.
        m_childContext.addNamingListener(target, scope, l);
        if (m_parentContext != null) {
            m_parentContext.addNamingListener(target, scope, l);
        }
    }

    /**
     * Adds a naming listener.
     */
    public void addNamingListener(String target, int scope, NamingListener l)
        throws NamingException {

        m_childContext.addNamingListener(target, scope, l);
        if (m_parentContext != null) {
            m_parentContext.addNamingListener(target, scope, l);
        }
    }

    /**
     * Removes a naming listener.
     */
    public void removeNamingListener(NamingListener l)
        throws NamingException {

        // Removed from both contexts to mirror registration. If the child removal throws, the
        // listener stays registered on the parent.
        m_childContext.removeNamingListener(l);
        if (m_parentContext != null) {
            m_parentContext.removeNamingListener(l);
        }
    }

    /**
     * Return whether the target object must exist.
     */
    public boolean targetMustExist() throws NamingException {

        // True if either context requires the target to exist. The parent is asked only when the
        // child answers false.
        return (m_childContext.targetMustExist() ||
                (m_parentContext != null && m_parentContext.targetMustExist()));
    }


    ////////////////////////////////////////////
    ///// javax.naming.event.EventDirContext  //
    ////////////////////////////////////////////

    /**
     * Adds a naming listener.
     */
    public void addNamingListener(Name target, String filter,
        SearchControls controls, NamingListener l)
        throws NamingException {

        m_childContext.addNamingListener(target, filter, controls, l);
        if (m_parentContext != null) {
            m_parentContext.addNamingListener(target, filter, controls, l);
        }
    }

    /**
     * Adds a naming listener.
     */
    public void addNamingListener(String target, String filter,
        SearchControls controls, NamingListener l)
        throws NamingException {

        m_childContext.addNamingListener(target, filter, controls, l);
        if (m_parentContext != null) {
            m_parentContext.addNamingListener(target, filter, controls, l);
        }
    }

    /**
     * Adds a naming listener.
     */
    public void addNamingListener(Name target, String filter,
        Object[] filterArgs, SearchControls controls,
        NamingListener l) throws NamingException {

        m_childContext.addNamingListener(target, filter, filterArgs, controls, l);
        if (m_parentContext != null) {
            m_parentContext.addNamingListener(target, filter, filterArgs, controls, l);
        }
    }

    /**
     * Adds a naming listener.
     */
    public void addNamingListener(String target, String filter,
        Object[] filterArgs, SearchControls controls,
        NamingListener l) throws NamingException {

        m_childContext.addNamingListener(target, filter, filterArgs, controls, l);
        if (m_parentContext != null) {
            m_parentContext.addNamingListener(target, filter, filterArgs, controls, l);
        }
    }



    ///////////////////////////////////////
    ///// class static utility methods ////
    ///////////////////////////////////////

    /**
     * Return the child's binding of the name, or null when the child has none and the parent
     * context is there to be asked; with no parent the child's exception propagates.
     */
    private Object lookupChild(Name name) throws NamingException {
        try {
            return m_childContext.lookup(name);
        }

        catch (NamingException ex) {
            if (m_parentContext == null) {
                throw ex;
            }
            return null;
        }
    }

    /**
     * Return the child's binding of the name, or null when the child has none and the parent
     * context is there to be asked; with no parent the child's exception propagates.
     */
    private Object lookupChild(String name) throws NamingException {
        try {
            return m_childContext.lookup(name);
        }

        catch (NamingException ex) {
            if (m_parentContext == null) {
                throw ex;
            }
            return null;
        }
    }

    /**
     * Return the simple name of the qualified name.
     */
    private Name getSimpleName(Name name) {

        // Returns the last component as a one-element Name. For example, "a/b/c" in a
        // slash-separated syntax yields "c".
        return name.getSuffix(name.size()-1);
    }

    /**
     * Return the simple name of the qualified name.
     */
    private String getSimpleName(String name)  {

        // lastIndexOf returns -1 when there is no '.', and the name is then returned unchanged. A
        // trailing '.' yields "".
        int i = name.lastIndexOf('.');
        if (i >= 0) {
            if (i < name.length()) {
                name = name.substring(i+1);
            }
            else {
                name = "";
            }
        }

        return name;
    }

}
