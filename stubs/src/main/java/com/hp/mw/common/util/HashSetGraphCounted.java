/*
 * Stand-in for the absent maker's library class HashSetGraphCounted, written from its callers in
 * this project: a directed graph held in hash maps whose edges count how often they were linked.
 */
package com.hp.mw.common.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * link(a, b) adds the edge a to b (b is a child of a, a a parent of b) or counts it once more;
 * unlink(a, b) counts it down and drops it at zero. Not synchronized.
 */
public class HashSetGraphCounted {

    /** node to (child to link count) */
    private final Map<Object, Map<Object, Integer>> m_children = new HashMap<>();
    /** node to its parents */
    private final Map<Object, Set<Object>> m_parents = new HashMap<>();

    public HashSetGraphCounted() {
    }

    public void link(Object from, Object to) {
        m_children.computeIfAbsent(from, k -> new LinkedHashMap<>()).merge(to, 1, Integer::sum);
        m_parents.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(from);
    }

    public void unlink(Object from, Object to) {
        Map<Object, Integer> children = m_children.get(from);
        if (children == null || !children.containsKey(to))
            return;
        if (children.merge(to, -1, Integer::sum) > 0)
            return;
        children.remove(to);
        if (children.isEmpty())
            m_children.remove(from);
        Set<Object> parents = m_parents.get(to);
        parents.remove(from);
        if (parents.isEmpty())
            m_parents.remove(to);
    }

    /** Removes the node with every edge to or from it. */
    public void remove(Object node) {
        Map<Object, Integer> children = m_children.remove(node);
        if (children != null)
            for (Object child : children.keySet()) {
                Set<Object> parents = m_parents.get(child);
                parents.remove(node);
                if (parents.isEmpty())
                    m_parents.remove(child);
            }
        Set<Object> parents = m_parents.remove(node);
        if (parents != null)
            for (Object parent : parents) {
                Map<Object, Integer> siblings = m_children.get(parent);
                siblings.remove(node);
                if (siblings.isEmpty())
                    m_children.remove(parent);
            }
    }

    /** The children of the node, or null when it has none. */
    public java.util.Iterator getChildren(Object node) {
        Map<Object, Integer> children = m_children.get(node);
        return children == null ? null : children.keySet().iterator();
    }

    /** The parents of the node, or null when it has none. */
    public java.util.Iterator getParents(Object node) {
        Set<Object> parents = m_parents.get(node);
        return parents == null ? null : parents.iterator();
    }

    /**
     * A shortest path along the edges from one node to the other, both included; a node reaches
     * itself by the path of itself alone. Null when there is none.
     */
    public List findPath(Object from, Object to) {
        Map<Object, Object> cameFrom = new HashMap<>();
        Deque<Object> queue = new ArrayDeque<>();
        cameFrom.put(from, from);
        queue.add(from);
        while (!queue.isEmpty()) {
            Object node = queue.poll();
            if (node.equals(to)) {
                LinkedList<Object> path = new LinkedList<>();
                for (Object n = node; ; n = cameFrom.get(n)) {
                    path.addFirst(n);
                    if (n == from)
                        return new ArrayList<>(path);
                }
            }
            Map<Object, Integer> children = m_children.get(node);
            if (children != null)
                for (Object child : children.keySet())
                    if (cameFrom.putIfAbsent(child, node) == null)
                        queue.add(child);
        }
        return null;
    }

    public void clear() {
        m_children.clear();
        m_parents.clear();
    }
}
