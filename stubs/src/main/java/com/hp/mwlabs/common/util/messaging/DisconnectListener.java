/*
 * Stand-in for the absent maker's library interface DisconnectListener, written from its callers
 * in this project: told when a connection breaks.
 */
package com.hp.mwlabs.common.util.messaging;

/** Receives the news that a connection was lost. */
public interface DisconnectListener {

    void handleDisconnect(MessageEndpoint connection, ConnectionException cause);
}
