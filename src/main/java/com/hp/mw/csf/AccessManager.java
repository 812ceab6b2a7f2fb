package com.hp.mw.csf;

import com.hp.mw.security.AccessProvider;

/**
 * An <code>AccessManager</code> instance holds a <EM>registered</EM>
 * {@link AccessProvider} instance for the corresponding
 * {@link com.hp.mw.security service}.
 * 
 * @see ServiceContext#getAccessManager()
 * @see AccessProvider
 */
public interface AccessManager
{
    /**
     * Registers a new {@link AccessProvider} instance for this
     * {@link com.hp.mw.security service}. The corresponding
     * {@link AccessProvider} can only be updated by the same
     * {@link com.hp.mw.security service} it belongs to.
     *
     * @param accessProvider the new {@link AccessProvider} instance
     *    for the corresponding {@link com.hp.mw.security service}
     *
     * @see #unregister()
     * @see #getAccessProvider()
     */
    public void register(final AccessProvider accessProvider);
    
    /**
     * Unregisters (discards) the {@link AccessProvider} instance for this
     * {@link com.hp.mw.security service}.
     *
     * @see #register(AccessProvider)
     * @see #getAccessProvider()
     */
    public void unregister();
    
    /**
     * Returns the currently registered {@link AccessProvider}
     * instance for the corresponding
     * {@link com.hp.mw.security service}.
     *
     * @return the currently registered {@link AccessProvider}
     *    instance (<CODE>null</CODE> when no instance was registered
     *    through {@link #register(AccessProvider)})
     *
     * @see #register(AccessProvider)
     * @see #unregister()
     */
    public AccessProvider getAccessProvider();
}
