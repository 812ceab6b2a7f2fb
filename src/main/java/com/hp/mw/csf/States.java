package com.hp.mw.csf;

 /**
  * <p>
  * State collection (utility class).<br>
  * </p>
  *
  */
 public interface States {
    /**
     * Service has not been created yet.
     */
    public final static State STATE_VOID = new ServiceState(0);
    /**
     * Service creation is in progressing.
     */
    public final static State STATE_CREATING = new ServiceState(1);
    /**
     * Service has been created.
     */
    public final static State STATE_CREATED = new ServiceState(2);
    /**
     * Service initializing is in progressing.
     */
    public final static State STATE_INITIALIZING = new ServiceState(3);
    /**
     * Service initialization is completed.
     */
    public final static State STATE_READY = new ServiceState(4);
    /**
     * Service is starting.
     */
    public final static State STATE_STARTING = new ServiceState(5);
    /**
     * Service is running.
     */
    public final static State STATE_RUNNING = new ServiceState(6);
    /**
     * Service is stopping.
     */
    public final static State STATE_STOPPING = new ServiceState(7);
    /**
     * Service is destroying.
     */
    public final static State STATE_DESTROYING = new ServiceState(8);
    /**
     * Service has been destroyed.
     */
    public final static State STATE_DESTROYED = new ServiceState(9);
    /**
     * Service has failed.
     */
    public final static State STATE_FAILED = new ServiceState(10);
}
