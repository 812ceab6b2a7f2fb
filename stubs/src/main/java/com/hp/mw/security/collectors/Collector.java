/*
 * Stand-in for the absent maker's library interface Collector, written from its callers in this
 * project: a serializable carrier of a JAAS callback, so a login can be filled in remotely.
 */
package com.hp.mw.security.collectors;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/** Carries one JAAS callback (the JDK's are serializable) to whoever fills it in. */
public interface Collector extends Serializable {

    /** Returns the carried callback; filling it in fills in this collector. */
    Callback getCallback();
}
