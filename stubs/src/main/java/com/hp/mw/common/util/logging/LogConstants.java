/*
 * Stand-in for the absent maker's library class LogConstants, written from its callers in this
 * project: the log levels by name.
 */
package com.hp.mw.common.util.logging;

public interface LogConstants {
    LogLevel LOG_LEVEL_CRITICAL = LogLevel.CRITICAL;
    LogLevel LOG_LEVEL_ERROR = LogLevel.ERROR;
    LogLevel LOG_LEVEL_WARNING = LogLevel.WARNING;
    LogLevel LOG_LEVEL_STATUS = LogLevel.STATUS;
    LogLevel LOG_LEVEL_INFO = LogLevel.INFO;
    LogLevel LOG_LEVEL_DEBUG = LogLevel.DEBUG;
}
