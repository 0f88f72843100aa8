// Stand-in for the maker's HOCON schema library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.util.List;

/**
 * The errors that a validation found.
 */
public class ValidationResult {

    private final String origin;
    private final List<String> errors;

    /**
     * Constructor.
     *
     * @param origin the configuration's origin
     * @param errors the errors
     */
    ValidationResult(String origin, List<String> errors) {
        this.origin = origin;
        this.errors = errors;
    }

    /**
     * Test for errors.
     *
     * @return whether there are any
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Get the errors as one exception.
     *
     * @return an exception naming the origin and every error
     */
    public ValidationException toException() {
        return new ValidationException("invalid configuration " + origin + ": " + String.join(", ", errors));
    }
}
