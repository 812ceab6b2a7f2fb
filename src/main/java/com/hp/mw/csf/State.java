package com.hp.mw.csf;

/**
 * A state's behaviour interface.<br>
 *
 *
 */
public interface State {
    /**
     * Returns the state's name.
     */
    public String getName();

    /**
     * Returns the state's code.
     */
    public int getCode();
}
