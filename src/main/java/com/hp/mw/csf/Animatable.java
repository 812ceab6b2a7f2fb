package com.hp.mw.csf;

/**
 * Defines all methods implemented by Animatable objects.
 *
 */
public interface Animatable
    extends Initializable, Startable, Stoppable, Destroyable
{
}
