// Stand-in for the maker's logging library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.logging;

/**
 * Starts and stops logging for a program.
 */
public class LoggingManager {

    /**
     * Start logging. slf4j-simple, the back end here, needs no set-up.
     */
    public static void initLogging() {
    }

    /**
     * Stop logging. slf4j-simple, the back end here, needs no tear-down.
     */
    public static void deinitLogging() {
    }
}
