/*
 * Writes a generated deployment spec as nested brace blocks. A header of comment lines and imports
 * opens a "deploy application" block, engine and config blocks follow, each holding member
 * assignments, and writeFooter closes it. Each block start pushes one indent level and each block
 * end pops one. Callers must therefore pair every start with an end, close inner blocks before
 * outer ones, and call writeFooter last.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.text.MessageFormat;

class KDSWriter extends IndentingWriter {
    KDSWriter(Path fileName) throws IOException {
        super(fileName);
    }

    KDSWriter(Writer writer) {
        super(writer);
    }

    void writeHeader(String engineName, String fragmentType, String fragmentID) throws IOException {
        BasicUtils.assertNotNull("engineName", engineName);
        BasicUtils.assertNotNull("fragmentType", fragmentType);
        BasicUtils.assertNotNull("fragmentID", fragmentID);

        indentedWriteln("//");
        indentedWrite("// ");
        indentedWriteln(NodeInstallMessageBundle.KDS_WRITER_HEADER_GENERATED_SPEC_DESC);
        indentedWriteln("//");
        indentedWrite("// ");
        indentedWriteln(MessageFormat.format(NodeInstallMessageBundle.KDS_WRITER_HEADER_CONFIG_ID_DESC, engineName));
        // The fragment type and ID lines get a deeper prefix, so they read as nested under the
        // line before them.
        indentedWrite("//     ");
        indentedWriteln(MessageFormat.format(NodeInstallMessageBundle.KDS_WRITER_HEADER_FRAGMENT_TYPE_DESC, fragmentType));
        indentedWrite("//     ");
        indentedWriteln(MessageFormat.format(NodeInstallMessageBundle.KDS_WRITER_HEADER_FRAGMENT_ID_DESC, fragmentID));
        indentedWriteln("//");
        indentedWriteln("importPath = \"$(IMPORTPATH)\";");
        indentedWriteln("import runtime.kes;");
        indentedWriteln("");
        indentedWriteln("deploy application");
        indentedWriteln("{");
        // This level stays pushed until writeFooter pops it, so every later block and member is
        // indented inside the application block.
        pushIndent();
    }

    void writeFooter() throws IOException {
        popIndent();
        indentedWriteln("};");
    }

    void writeEngineBlockStart(String engineName) throws IOException {
        BasicUtils.assertNotNull("engineName", engineName);
        indentedWriteln(MessageFormat.format("engine {0}", engineName));
        indentedWriteln("{");
        pushIndent();
    }

    /**
     * An engine block closes exactly like a config block: it pops one level and writes "};".
     */
    void writeEngineBlockEnd() throws IOException {
        writeConfigBlockEnd();
    }

    void writeConfigBlockStart(String configName) throws IOException {
        BasicUtils.assertNotNull("configName", configName);
        indentedWriteln(MessageFormat.format("config {0}", configName));
        indentedWriteln("{");
        pushIndent();
    }

    void writeConfigBlockEnd() throws IOException {
        writeBlockEnd();
    }

    private void writeBlockEnd() throws IOException {
        popIndent();
        indentedWriteln("};");
    }

    /**
     * The value is written without quotes, so "mode" and FOO give mode = FOO;, and a null value is
     * written as null.
     */
    void writeEnumMember(String fieldName, Object fieldValue) throws IOException {
        BasicUtils.assertNotNull("fieldName", fieldName);
        indentedWriteln(MessageFormat.format("{0} = {1};", fieldName, fieldValue));
    }

    void writeMember(String fieldName, Object fieldValue) throws IOException {
        BasicUtils.assertNotNull("fieldName", fieldName);
        if (fieldValue instanceof String) {
            indentedWriteln(MessageFormat.format("{0} = \"{1}\";", fieldName, fieldValue));
        } else if (fieldValue instanceof Number) {
            // This pattern has no grouping separator and no fraction digits, so 1234567 is written
            // as 1234567, not 1,234,567, and a fractional value is rounded to a whole number.
            indentedWriteln(MessageFormat.format("{0} = {1,number,###########};", fieldName, fieldValue));
        } else {
            indentedWriteln(MessageFormat.format("{0} = {1};", fieldName, fieldValue));
        }
    }

    /**
     * Paths are written unquoted, the same way as enum members.
     */
    void writePathMember(String fieldName, Object fieldValue) throws IOException {
        BasicUtils.assertNotNull("fieldName", fieldName);
        writeEnumMember(fieldName, fieldValue);
    }
}
