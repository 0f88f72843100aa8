/*
 * Checks two entry points of the install tool. BaseCommand.createCommand must refuse a command
 * name it does not know with the bundle's message. ConfigInstanceInfo must parse HOCON text with
 * substitution variables, refuse includes, and check the root objects of a known configuration
 * type. Every test shares the JUnit temporary folder, which the parse helper passes along.
 */
package com.tibco.ep.dtm.nodeinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseCommandTest {

    @TempDir
    Path dir;

    @Test
    void unknownCommandIsRefused() {
        ValidationException e = assertThrows(ValidationException.class, () -> BaseCommand.createCommand("nosuchcommand"));
        assertEquals(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_UNKNOWN_COMMAND, "nosuchcommand"), e.getMessage());
        assertTrue(e.getMessage().contains("nosuchcommand"));
    }

    /**
     * Wraps the constructor so that each case varies only the text and the variables; the
     * remaining arguments stay fixed.
     */
    private ConfigInstanceInfo parse(String text, Properties svars) throws Exception {
        return new ConfigInstanceInfo(text, svars, dir, "test", false, null);
    }

    @Test
    void configurationRules() throws Exception {
        Properties svars = new Properties();
        svars.setProperty("N", "replaced");
        // The envelope ends at "name = " so each case appends only the value under test, here a
        // substitution.
        String envelope = "type = t, version = \"1\", configuration = { X = { a = 1 } }, name = ";

        assertEquals("replaced", parse(envelope + "${N}", svars).getName());
        // M is unset, so the ":-" form falls back to its default "dflt".
        assertEquals("dflt", parse(envelope + "${M:-dflt}", svars).getName());

        // A plain reference to an unset variable is refused, and the message names the variable.
        ValidationException undefined = assertThrows(ValidationException.class, () -> parse(envelope + "${M}", svars));
        assertTrue(undefined.getMessage().contains("M"));

        // Both the quoted and the file(...) include forms are refused with a ConfigException from
        // the parser, not a ValidationException.
        ConfigException include = assertThrows(ConfigException.class, () -> parse("include \"other.conf\"\n" + envelope + "x", svars));
        assertTrue(include.getMessage().contains("other.conf"));
        assertThrows(ConfigException.class, () -> parse("include file(\"other.conf\")\n" + envelope + "x", svars));

        String node = "name = n, type = \"com.tibco.ep.dtm.configuration.node\", version = \"1\", configuration = { %s = { nodes = {} } }";
        parse(String.format(node, "NodeDeploy"), svars);
        // The node type accepts NodeDeploy as its root object; a misspelt name is refused and
        // named in the message.
        ValidationException misspelt = assertThrows(ValidationException.class, () -> parse(String.format(node, "NodeDeplo"), svars));
        assertTrue(misspelt.getMessage().contains("NodeDeplo"));
    }
}
