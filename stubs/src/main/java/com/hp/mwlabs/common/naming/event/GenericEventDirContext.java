/*
 * Stand-in for the absent maker's library class GenericEventDirContext, written from its callers in
 * this project: an in-memory EventDirContext with '.'-separated names, attributes and naming events.
 */
package com.hp.mwlabs.common.naming.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * A context holding objects and their attributes by atomic name. A name of several atoms
 * ("a.b.c") is resolved left to right: the object bound under the first atom, whatever its class,
 * is used as a Context for the rest. Lookups return the very objects bound. Naming listeners hear
 * of binds, rebinds and unbinds in this context; a listener for the names under a bound context is
 * handed on to that context. Filter searches, schemas, renames, attribute modification and
 * destroySubcontext are not supported.
 */
public class GenericEventDirContext implements EventDirContext {

    private static final Properties SYNTAX = new Properties();
    static {
        SYNTAX.put("jndi.syntax.direction", "left_to_right");
        SYNTAX.put("jndi.syntax.separator", ".");
    }

    private static final NameParser PARSER = name -> new CompoundName(name, SYNTAX);

    /** A listener's registration; handedTo is the context it was passed on to, or null. */
    private record Registration(String target, int scope, NamingListener listener, EventContext handedTo) {
    }

    private final String m_name;
    private final Hashtable<Object, Object> m_environment;
    private final Map<String, Object> m_bindings = new LinkedHashMap<>();
    private final Map<String, Attributes> m_attributes = new HashMap<>();
    private final List<Registration> m_listeners = new ArrayList<>();

    /**
     * @param name this context's name in its namespace
     * @param environment environment properties, copied; may be null
     */
    public GenericEventDirContext(String name, Hashtable environment) {
        m_name = name;
        m_environment = environment == null ? new Hashtable<>() : new Hashtable<>(environment);
    }

    //---------------------------------------------------------------- names

    private static Name parse(String name) throws NamingException {
        return PARSER.parse(name);
    }

    private static String rest(Name name) {
        return name.getSuffix(1).toString();
    }

    /** The object bound under the name, which must be of the given context type. */
    private <T> T contextAt(String name, Class<T> type) throws NamingException {
        Object ctx = lookup(name);
        if (!type.isInstance(ctx))
            throw new NotContextException(name);
        return type.cast(ctx);
    }

    /** The context a name of several atoms continues in. */
    private <T> T next(Name name, Class<T> type) throws NamingException {
        return contextAt(name.get(0), type);
    }

    public NameParser getNameParser(Name name) {
        return PARSER;
    }

    public NameParser getNameParser(String name) {
        return PARSER;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return parse(prefix.toString()).addAll(parse(name.toString()));
    }

    public String composeName(String name, String prefix) throws NamingException {
        return parse(prefix).addAll(parse(name)).toString();
    }

    public String getNameInNamespace() {
        return m_name;
    }

    //---------------------------------------------------------------- bindings

    public Object lookup(String name) throws NamingException {
        Name n = parse(name);
        // An empty name returns this very context. JNDI's Context.lookup instead returns a new
        // instance of the context, one whose environment can be changed on its own and which can
        // be used concurrently.
        if (n.isEmpty())
            return this;
        if (n.size() > 1)
            return next(n, Context.class).lookup(rest(n));
        synchronized (this) {
            if (m_bindings.containsKey(n.get(0)))
                return m_bindings.get(n.get(0));
        }
        throw new NameNotFoundException(composeName(name, m_name));
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        put(name, obj, attrs, false);
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        put(name, obj, attrs, true);
    }

    /** Binds, replacing an existing binding only if asked; null attributes keep the old ones. */
    private void put(String name, Object obj, Attributes attrs, boolean replace) throws NamingException {
        Name n = parse(name);
        if (n.size() > 1) {
            DirContext ctx = next(n, DirContext.class);
            if (replace)
                ctx.rebind(rest(n), obj, attrs);
            else
                ctx.bind(rest(n), obj, attrs);
            return;
        }
        if (n.isEmpty())
            throw new InvalidNameException("empty name");
        String atom = n.get(0);
        boolean existed;
        Object old;
        synchronized (this) {
            existed = m_bindings.containsKey(atom);
            if (existed && !replace)
                throw new NameAlreadyBoundException(composeName(atom, m_name));
            old = m_bindings.put(atom, obj);
            // With null attrs, the stub takes no attributes from obj even when obj is a
            // DirContext: a new binding gets none and a rebinding keeps the old ones.
            // DirContext.bind and rebind instead use the attributes of obj whenever attrs is null
            // and obj is a DirContext.
            if (attrs != null)
                m_attributes.put(atom, (Attributes) attrs.clone());
        }
        fire(atom, existed ? NamingEvent.OBJECT_CHANGED : NamingEvent.OBJECT_ADDED, obj, old);
    }

    public void unbind(String name) throws NamingException {
        Name n = parse(name);
        if (n.size() > 1) {
            next(n, Context.class).unbind(rest(n));
            return;
        }
        if (n.isEmpty())
            throw new InvalidNameException("empty name");
        boolean existed;
        Object old;
        synchronized (this) {
            existed = m_bindings.containsKey(n.get(0));
            old = m_bindings.remove(n.get(0));
            m_attributes.remove(n.get(0));
        }
        if (existed)
            fire(n.get(0), NamingEvent.OBJECT_REMOVED, null, old);
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        Name n = parse(name);
        if (n.size() > 1)
            return next(n, DirContext.class).createSubcontext(rest(n), attrs);
        GenericEventDirContext ctx = new GenericEventDirContext(composeName(name, m_name), m_environment);
        bind(name, ctx, attrs);
        return ctx;
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        Context ctx = contextAt(name, Context.class);
        if (ctx != this)
            return ctx.list("");
        List<NameClassPair> result = new ArrayList<>();
        synchronized (this) {
            m_bindings.forEach((k, v) -> result.add(new NameClassPair(k, v == null ? null : v.getClass().getName())));
        }
        return new ListEnumeration<>(result);
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        Context ctx = contextAt(name, Context.class);
        if (ctx != this)
            return ctx.listBindings("");
        List<Binding> result = new ArrayList<>();
        synchronized (this) {
            m_bindings.forEach((k, v) -> result.add(new Binding(k, v)));
        }
        return new ListEnumeration<>(result);
    }

    //---------------------------------------------------------------- attributes

    /** The attributes of a bound name; this context itself has none of its own. */
    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        Name n = parse(name);
        if (n.size() > 1)
            return next(n, DirContext.class).getAttributes(rest(n), attrIds);
        if (n.isEmpty())
            return new BasicAttributes();
        synchronized (this) {
            if (m_bindings.containsKey(n.get(0)))
                return select(m_attributes.get(n.get(0)), attrIds);
        }
        throw new NameNotFoundException(composeName(name, m_name));
    }

    /**
     * One level search of the context named: every binding having each matching attribute, with
     * all of its values; an attribute without values matches any value.
     */
    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn)
            throws NamingException {
        DirContext ctx = contextAt(name, DirContext.class);
        if (ctx != this)
            return ctx.search("", matchingAttributes, attributesToReturn);
        List<SearchResult> result = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Object> e : m_bindings.entrySet()) {
                Attributes attrs = m_attributes.get(e.getKey());
                if (matches(attrs, matchingAttributes))
                    result.add(new SearchResult(e.getKey(), e.getValue(), select(attrs, attributesToReturn)));
            }
        }
        return new ListEnumeration<>(result);
    }

    private static boolean matches(Attributes attrs, Attributes wanted) throws NamingException {
        if (wanted == null)
            return true;
        for (NamingEnumeration<? extends Attribute> i = wanted.getAll(); i.hasMore();) {
            Attribute want = i.next();
            Attribute have = attrs == null ? null : attrs.get(want.getID());
            if (have == null)
                return false;
            for (NamingEnumeration<?> v = want.getAll(); v.hasMore();)
                if (!have.contains(v.next()))
                    return false;
        }
        return true;
    }

    /** A copy of the attributes, all of them or those with the ids given. */
    private static Attributes select(Attributes attrs, String[] ids) {
        if (attrs == null)
            return new BasicAttributes();
        if (ids == null)
            return (Attributes) attrs.clone();
        Attributes result = new BasicAttributes(attrs.isCaseIgnored());
        for (String id : ids)
            if (attrs.get(id) != null)
                result.put((Attribute) attrs.get(id).clone());
        return result;
    }

    //---------------------------------------------------------------- events

    /**
     * Listens to the names bound in the target context (ONELEVEL_SCOPE; SUBTREE_SCOPE reaches the
     * same level only), or to the target name itself (OBJECT_SCOPE).
     */
    public void addNamingListener(String target, int scope, NamingListener l) throws NamingException {
        Name n = parse(target);
        EventContext handedTo = null;
        if (n.size() > 1 || n.size() == 1 && scope != EventContext.OBJECT_SCOPE) {
            handedTo = next(n, EventContext.class);
            handedTo.addNamingListener(n.size() > 1 ? rest(n) : "", scope, l);
        }
        synchronized (this) {
            m_listeners.add(new Registration(n.isEmpty() ? "" : n.get(0), scope, l, handedTo));
        }
    }

    public void removeNamingListener(NamingListener l) throws NamingException {
        List<Registration> removed = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Registration> i = m_listeners.iterator(); i.hasNext();) {
                Registration r = i.next();
                if (r.listener() == l) {
                    removed.add(r);
                    i.remove();
                }
            }
        }
        for (Registration r : removed)
            if (r.handedTo() != null)
                r.handedTo().removeNamingListener(l);
    }

    public boolean targetMustExist() {
        return false;
    }

    /** Tells the listeners of this context of a change, outside the lock. */
    private void fire(String atom, int type, Object obj, Object old) {
        NamingEvent event = new NamingEvent(this, type,
                type == NamingEvent.OBJECT_REMOVED ? null : new Binding(atom, obj),
                type == NamingEvent.OBJECT_ADDED ? null : new Binding(atom, old), null);
        List<NamingListener> listeners = new ArrayList<>();
        synchronized (this) {
            for (Registration r : m_listeners)
                if (r.handedTo() == null && (r.scope() != EventContext.OBJECT_SCOPE || r.target().equals(atom)))
                    listeners.add(r.listener());
        }
        for (NamingListener l : listeners)
            if (type == NamingEvent.OBJECT_CHANGED ? l instanceof ObjectChangeListener : l instanceof NamespaceChangeListener)
                event.dispatch(l);
    }

    //---------------------------------------------------------------- environment

    public Object addToEnvironment(String propName, Object propVal) {
        return m_environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) {
        return m_environment.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment() {
        return new Hashtable<>(m_environment);
    }

    /** Removes every naming listener added through this context. */
    public void close() throws NamingException {
        List<Registration> all;
        synchronized (this) {
            all = new ArrayList<>(m_listeners);
        }
        for (Registration r : all)
            removeNamingListener(r.listener());
    }

    //---------------------------------------------------------------- other forms of the above

    public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
    public Object lookupLink(Name name) throws NamingException { return lookup(name.toString()); }
    public Object lookupLink(String name) throws NamingException { return lookup(name); }
    public void bind(Name name, Object obj) throws NamingException { put(name.toString(), obj, null, false); }
    public void bind(String name, Object obj) throws NamingException { put(name, obj, null, false); }
    public void bind(Name name, Object obj, Attributes attrs) throws NamingException { put(name.toString(), obj, attrs, false); }
    public void rebind(Name name, Object obj) throws NamingException { put(name.toString(), obj, null, true); }
    public void rebind(String name, Object obj) throws NamingException { put(name, obj, null, true); }
    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException { put(name.toString(), obj, attrs, true); }
    public void unbind(Name name) throws NamingException { unbind(name.toString()); }
    public Context createSubcontext(Name name) throws NamingException { return createSubcontext(name.toString(), null); }
    public Context createSubcontext(String name) throws NamingException { return createSubcontext(name, null); }
    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException { return createSubcontext(name.toString(), attrs); }
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { return list(name.toString()); }
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { return listBindings(name.toString()); }
    public Attributes getAttributes(Name name) throws NamingException { return getAttributes(name.toString(), null); }
    public Attributes getAttributes(String name) throws NamingException { return getAttributes(name, null); }
    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException { return getAttributes(name.toString(), attrIds); }
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException { return search(name.toString(), matchingAttributes, null); }
    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException { return search(name, matchingAttributes, null); }
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException { return search(name.toString(), matchingAttributes, attributesToReturn); }
    public void addNamingListener(Name target, int scope, NamingListener l) throws NamingException { addNamingListener(target.toString(), scope, l); }

    //---------------------------------------------------------------- not supported

    public void rename(Name oldName, Name newName) throws NamingException { throw new OperationNotSupportedException(); }
    public void rename(String oldName, String newName) throws NamingException { throw new OperationNotSupportedException(); }
    public void destroySubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
    public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
    public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException { throw new OperationNotSupportedException(); }
    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException { throw new OperationNotSupportedException(); }
    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException { throw new OperationNotSupportedException(); }
    public DirContext getSchema(Name name) throws NamingException { throw new OperationNotSupportedException(); }
    public DirContext getSchema(String name) throws NamingException { throw new OperationNotSupportedException(); }
    public DirContext getSchemaClassDefinition(Name name) throws NamingException { throw new OperationNotSupportedException(); }
    public DirContext getSchemaClassDefinition(String name) throws NamingException { throw new OperationNotSupportedException(); }
    public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
    public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException { throw new OperationNotSupportedException(); }
    public void addNamingListener(Name target, String filter, SearchControls ctls, NamingListener l) throws NamingException { throw new OperationNotSupportedException(); }
    public void addNamingListener(String target, String filter, SearchControls ctls, NamingListener l) throws NamingException { throw new OperationNotSupportedException(); }
    public void addNamingListener(Name target, String filter, Object[] filterArgs, SearchControls ctls, NamingListener l) throws NamingException { throw new OperationNotSupportedException(); }
    public void addNamingListener(String target, String filter, Object[] filterArgs, SearchControls ctls, NamingListener l) throws NamingException { throw new OperationNotSupportedException(); }

    /** An enumeration over a list taken at the time of the call. */
    private static class ListEnumeration<T> implements NamingEnumeration<T> {
        private final Iterator<T> m_items;

        ListEnumeration(List<T> items) {
            m_items = items.iterator();
        }

        public boolean hasMore() { return m_items.hasNext(); }
        public T next() { return m_items.next(); }
        public boolean hasMoreElements() { return m_items.hasNext(); }
        public T nextElement() { return m_items.next(); }
        public void close() { }
    }
}
