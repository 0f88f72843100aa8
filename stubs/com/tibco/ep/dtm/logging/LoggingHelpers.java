// Stand-in for the maker's logging library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.logging;

/**
 * Helpers for turning errors into text.
 */
public class LoggingHelpers {

    /**
     * Render a throwable's message, and optionally those of its causes.
     *
     * @param t the throwable
     * @param includeCauses whether each cause's message follows
     * @param separator what joins the messages; the line separator when null
     * @return the text
     */
    public static String throwableToString(Throwable t, boolean includeCauses, String separator) {
        String joiner = separator == null ? System.lineSeparator() : separator;
        StringBuilder sb = new StringBuilder(messageOf(t));
        for (Throwable cause = t.getCause(); includeCauses && cause != null; cause = cause.getCause()) {
            sb.append(joiner).append(messageOf(cause));
        }
        return sb.toString();
    }

    private static String messageOf(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }
}
