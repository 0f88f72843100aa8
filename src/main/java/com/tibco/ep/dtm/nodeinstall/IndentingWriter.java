package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

/**
 * Buffered writer with indenting.
 */
class IndentingWriter extends BufferedWriter {

    private static final String INITIAL_INDENT = "";
    private static final String INDENT_INCREMENT = "    ";
    private static final int INDENT_INCREMENT_LEN = INDENT_INCREMENT.length();

    private String indentLevel = INITIAL_INDENT;

    /**
     * Construct, with a file to write to.
     *
     * @param fileName file name
     *
     * @throws IOException on I/O error
     */
    IndentingWriter(Path fileName) throws IOException {
        // FileWriter truncates an existing file and uses the platform default charset.
        this(new FileWriter(fileName.toFile()));
    }

    /**
     * Construct, with the output writer to use.
     *
     * @param writer the writer to use
     */
    IndentingWriter(Writer writer) {
        super(writer);
    }

    /**
     * Push the indent level by one increment.
     */
    void pushIndent() {
        indentLevel += INDENT_INCREMENT;
    }

    /**
     * Pop the indent level by one increment.
     */
    void popIndent() {
        // Popping at zero indent stays at zero instead of failing, so unmatched pops are harmless.
        if (indentLevel.length() < INDENT_INCREMENT_LEN) {
            indentLevel = INITIAL_INDENT;
        } else {
            // The indent is all spaces, so removing the first four shortens it by one level. For
            // example, 8 spaces become 4.
            indentLevel = indentLevel.substring(INDENT_INCREMENT_LEN);
        }
    }

    /**
     * Indent a string at the current indent level, writing it at the current position. Writes a new line after the
     * string is written.
     *
     * @param s string to indent
     *
     * @throws IOException on I/O error
     */
    void indentedWriteln(String s) throws IOException {
        BasicUtils.assertNotNull("s", s);
        indentedWrite(s);
        newLine();
    }

    /**
     * Indent a string at the current indent level, writing it at the current position.
     *
     * @param s string to indent
     *
     * @throws IOException on I/O error
     */
    void indentedWrite(String s) throws IOException {
        BasicUtils.assertNotNull("s", s);
        // The indent is written on every call, even mid-line, so two calls on one line indent
        // twice.
        write(indentLevel);
        write(s);
    }
}
