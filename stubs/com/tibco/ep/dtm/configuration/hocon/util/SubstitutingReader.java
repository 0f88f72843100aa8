// Stand-in for the maker's HOCON utility library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reader that replaces each {@code ${NAME}} or {@code ${NAME:-default}} in its input with the
 * substitution variable's value, or with the default where the variable is not set.
 */
public class SubstitutingReader extends Reader {

    private static final Pattern SUBSTITUTION = Pattern.compile("\\$\\{([^}]*?)(?::-([^}]*))?\\}");
    private static final Pattern VALID_NAME = Pattern.compile("[a-zA-Z0-9_.-]+");

    private final Reader in;
    private final StringReader substituted;

    /**
     * Read the whole input and substitute the variables in it.
     *
     * @param in the input
     * @param svars the substitution variables
     * @param sourceDesc the source named in errors
     * @throws ValidationException if a variable is neither set nor given a default
     * @throws IOException if the input cannot be read
     */
    public SubstitutingReader(Reader in, Properties svars, String sourceDesc) throws ValidationException, IOException {
        this.in = in;
        StringWriter text = new StringWriter();
        in.transferTo(text);
        Matcher m = SUBSTITUTION.matcher(text.toString());
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = svars.getProperty(m.group(1), m.group(2));
            if (value == null) {
                throw new ValidationException("substitution variable " + m.group(1) + " is not defined in " + sourceDesc);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        this.substituted = new StringReader(sb.toString());
    }

    /**
     * Check the names of substitution variables.
     *
     * @param svars the substitution variables
     * @throws ValidationException if a name is empty or holds anything but letters, digits,
     *  {@code _}, {@code .} and {@code -}
     */
    public static void validateSvars(Properties svars) throws ValidationException {
        for (String name : svars.stringPropertyNames()) {
            if (!VALID_NAME.matcher(name).matches()) {
                throw new ValidationException("invalid substitution variable name \"" + name + "\"");
            }
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return substituted.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
