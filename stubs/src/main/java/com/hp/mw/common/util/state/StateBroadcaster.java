/*
 * Stand-in for the absent maker's library interface StateBroadcaster, written from its callers in
 * this project: the type that com.hp.mw.csf.StateSupport declares. The project calls no member of it.
 */
package com.hp.mw.common.util.state;

/** Something that fires {@link StateEvent}s. */
public interface StateBroadcaster {
}
