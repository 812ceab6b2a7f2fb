/*
 * Builds a service registry the way the kernel does: nested GenericEventDirContext subcontexts,
 * each rebound as a proxy that answers both as the directory and as the service. It then tests
 * SafeServiceRegistryImpl as a read-only view over a kernel's context that falls back to a parent
 * context for names the child lacks. The first test covers lookup by dotted full name, search by
 * interface attribute and refused writes. The second covers lookupLink, each getAttributes
 * overload and a view with no parent.
 */
package com.hp.mwlabs.csf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.util.PolymorphicInvocationHandler;
import com.hp.mwlabs.common.naming.event.GenericEventDirContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;

import org.junit.jupiter.api.Test;

class ServiceRegistryTest {

    /**
     * As ServiceManagerImpl.registerService does: a subcontext under the service's name, then a
     * proxy made by the kernel's PolymorphicInvocationHandler (the subcontext as EventDirContext,
     * the service for its interface) rebound over it.
     */
    static EventDirContext register(EventDirContext parent, String name, Runnable service) throws Exception {
        // The interface's class name becomes an attribute with the value "1.0", which a search by
        // interface matches and reports.
        Attributes attributes = new BasicAttributes();
        attributes.put(Runnable.class.getName(), "1.0");
        attributes.put("name", name);
        // The subcontext has to exist before the proxy, since the proxy's EventDirContext side is
        // this subcontext.
        EventDirContext registry = (EventDirContext) parent.createSubcontext(name, attributes);
        Map<Class<?>, Object> interfaces = new HashMap<>();
        interfaces.put(EventDirContext.class, registry);
        interfaces.put(Runnable.class, service);
        PolymorphicInvocationHandler handler = new PolymorphicInvocationHandler(interfaces);
        Object proxy = Proxy.newProxyInstance(ServiceRegistryTest.class.getClassLoader(),
                handler.getInvocationInterfaces(), handler);
        // rebind puts the proxy in place of the subcontext under the same name and attributes, so
        // lookups return the proxy.
        parent.rebind(name, proxy, attributes);
        // The caller gets the same object a lookup returns, so the tests can compare with
        // assertSame.
        return (EventDirContext) proxy;
    }

    @Test
    void kernelRegistryFindsServicesByFullNameAndTheSafeViewRefusesWrites() throws Exception {
        EventDirContext root = new GenericEventDirContext("CSF", null);
        EventDirContext kernel = register(root, "kernel", null);
        EventDirContext svc = register(kernel, "svc", () -> { });

        assertSame(kernel, root.lookup("kernel"));
        // A dotted name reaches the kernel's child from the root, one level per part.
        assertSame(svc, root.lookup("kernel.svc"));

        // a service of the kernel sees its siblings through the kernel's safe view, the rest in the root
        EventDirContext safe = new SafeServiceRegistryImpl(kernel, root);
        // "svc" resolves in the kernel's own context, "kernel" only through the root.
        assertSame(svc, safe.lookup("svc"));
        assertSame(kernel, safe.lookup("kernel"));
        Attributes byInterface = new BasicAttributes();
        byInterface.put(new BasicAttribute(Runnable.class.getName()));
        // The search matches entries holding the Runnable attribute in both contexts and yields
        // kernel, from the root, before svc.
        NamingEnumeration found = safe.search("", byInterface);
        List<String> names = new ArrayList<>();
        while (found.hasMore()) {
            SearchResult hit = (SearchResult) found.next();
            names.add(hit.getName() + "=" + hit.getAttributes().get(Runnable.class.getName()).get());
        }
        assertEquals(List.of("kernel=1.0", "svc=1.0"), names);

        // Writes fail with IllegalAccessError, an Error rather than a NamingException, whose
        // message names the entry and says read-only.
        IllegalAccessError refused = assertThrows(IllegalAccessError.class, () -> safe.bind("svc2", "x"));
        assertTrue(refused.getMessage().contains("svc2") && refused.getMessage().contains("read-only"), refused.getMessage());
        // close is refused as well, so a service cannot close the shared context through its view.
        assertThrows(IllegalAccessError.class, safe::close);
        // The refused bind left the real registry as it was.
        assertSame(svc, root.lookup("kernel.svc"));
    }

    @Test
    void safeViewAsksTheParentOnlyForWhatTheChildLacksAndReportsWhatNeitherHas() throws Exception {
        EventDirContext root = new GenericEventDirContext("CSF", null);
        EventDirContext kernel = register(root, "kernel", null);
        EventDirContext svc = register(kernel, "svc", () -> { });
        EventDirContext safe = new SafeServiceRegistryImpl(kernel, root);

        // Each lookupLink and getAttributes overload, by String and by Name, must take the same
        // fallback path as lookup.
        assertSame(svc, safe.lookupLink("svc"));
        assertSame(svc, safe.lookupLink(new CompositeName("svc")));
        assertSame(kernel, safe.lookupLink("kernel"));
        assertEquals("kernel", safe.getAttributes("kernel").get("name").get());
        assertEquals("kernel", safe.getAttributes(new CompositeName("kernel")).get("name").get());
        assertEquals("kernel", safe.getAttributes("kernel", new String[] {"name"}).get("name").get());
        assertEquals("kernel", safe.getAttributes(new CompositeName("kernel"), new String[] {"name"}).get("name").get());
        assertEquals("svc", safe.getAttributes("svc").get("name").get());

        // With no parent only the child's own names resolve, and a miss throws
        // NameNotFoundException for both name forms.
        EventDirContext alone = new SafeServiceRegistryImpl(kernel, null);
        assertSame(svc, alone.lookup("svc"));
        assertThrows(NameNotFoundException.class, () -> alone.lookup("kernel"));
        assertThrows(NameNotFoundException.class, () -> alone.lookup(new CompositeName("kernel")));
    }
}
