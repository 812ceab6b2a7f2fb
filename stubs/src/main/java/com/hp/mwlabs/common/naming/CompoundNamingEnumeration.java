/*
 * Stand-in for the absent maker's library class CompoundNamingEnumeration, written from its callers
 * in this project: one enumeration that yields all of a first enumeration, then all of a second.
 */
package com.hp.mwlabs.common.naming;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/** Joins two enumerations; either may be null, which counts as empty. */
public class CompoundNamingEnumeration implements NamingEnumeration {

    private final NamingEnumeration m_first;
    private final NamingEnumeration m_second;

    public CompoundNamingEnumeration(NamingEnumeration first, NamingEnumeration second) {
        m_first = first;
        m_second = second;
    }

    public boolean hasMore() throws NamingException {
        return (m_first != null && m_first.hasMore()) || (m_second != null && m_second.hasMore());
    }

    public Object next() throws NamingException {
        if (m_first != null && m_first.hasMore())
            return m_first.next();
        if (m_second == null)
            throw new NoSuchElementException();
        return m_second.next();
    }

    public boolean hasMoreElements() {
        try {
            return hasMore();
        } catch (NamingException e) {
            return false;
        }
    }

    public Object nextElement() {
        try {
            return next();
        } catch (NamingException e) {
            throw new NoSuchElementException(e.toString());
        }
    }

    public void close() throws NamingException {
        try {
            if (m_first != null)
                m_first.close();
        } finally {
            if (m_second != null)
                m_second.close();
        }
    }
}
