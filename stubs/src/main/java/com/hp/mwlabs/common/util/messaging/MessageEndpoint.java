/*
 * Stand-in for the absent maker's library interface MessageEndpoint, written from its callers in
 * this project: one end of a message connection, as handed to a DisconnectListener.
 */
package com.hp.mwlabs.common.util.messaging;

/** One end of a connection that carries messages. */
public interface MessageEndpoint {
}
