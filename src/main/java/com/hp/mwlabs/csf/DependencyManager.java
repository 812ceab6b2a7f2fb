package com.hp.mwlabs.csf;

import java.util.Iterator;

/**
 * Records directed dependencies between service managers, from consumer to provider, and lists
 * either side.
 */
public interface DependencyManager {
    void addDependency(ServiceManager from, ServiceManager to) throws DependencyException;
    void removeDependency(ServiceManager from, ServiceManager to);
    void removeDependencies(ServiceManager service);
    Iterator getProvidersTo(ServiceManager service);
    Iterator getConsumersOf(ServiceManager service);
}
