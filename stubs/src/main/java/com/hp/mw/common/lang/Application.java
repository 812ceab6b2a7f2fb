/*
 * Stand-in for the absent maker's library interface Application, written from its callers in this
 * project: a program that runs once set up from its command line.
 */
package com.hp.mw.common.lang;

public interface Application {

    void execute() throws ApplicationException;
}
