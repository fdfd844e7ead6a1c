// Stand-in for the Adjust SDK: the log levels the app chooses between.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * The Adjust SDK has more levels.
     */
    VERBOSE, WARN
}
