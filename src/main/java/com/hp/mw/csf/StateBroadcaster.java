package com.hp.mw.csf;

/**
 * A state's broadcaster behaviour interface.<br>
 *
 */
public interface StateBroadcaster
    extends StateProvider
{
    /**
     * Add a StateListener for a specific state.
     *
     * @param listener The StateListener.
     */
    public void addStateListener(StateListener listener);

    /**
     * Remove a StateListener for a specific state.
     *
     * @param listener The StateListener.
     */
    public void removeStateListener(StateListener listener);
}
