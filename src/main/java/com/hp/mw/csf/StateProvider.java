package com.hp.mw.csf;

/**
 * A state's provider behaviour interface.<br>
 */
public interface StateProvider {
    /**
     * Returns the target state.
     */
    public State getState();
}
