package com.hp.mwlabs.csf;

import java.util.Iterator;

/**
 * Records directed dependencies between service managers, from provider to consumer, and lists
 * either side.
 */
public interface DependencyManager {
    void addDependency(ServiceManager provider, ServiceManager consumer) throws DependencyException;
    void removeDependency(ServiceManager provider, ServiceManager consumer);
    void removeDependencies(ServiceManager service);
    Iterator getProvidersTo(ServiceManager service);
    Iterator getConsumersOf(ServiceManager service);
}
