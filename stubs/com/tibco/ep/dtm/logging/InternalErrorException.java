// Stand-in for the maker's logging library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.logging;

/**
 * An error that the program itself caused, not its input.
 */
public class InternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public InternalErrorException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause the cause
     */
    public InternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
