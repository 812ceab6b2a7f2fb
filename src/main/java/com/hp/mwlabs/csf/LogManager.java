/*
 * An interface with no members, so implementing it adds no obligations.
 */
package com.hp.mwlabs.csf;

public
interface LogManager {

}
