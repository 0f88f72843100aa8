/*
 * Runs the bootstrap command through Main.main0 and checks the property lines it prints to
 * standard output, and which argument errors it refuses. The helper swaps System.out for an
 * in-memory stream, so anything printed at the same time by other code lands in the capture too.
 */
package com.tibco.ep.dtm.nodeinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapCommandTest {

    @TempDir
    Path dir;

    private List<String> bootstrap(String... args) throws Throwable {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is UTF-8, matching the decoding below.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            Main.main0(args);
        } finally {
            // Restoring in finally keeps later tests printing to the real console even when main0
            // throws.
            System.setOut(stdout);
        }
        // Splitting on the platform separator makes each printed property one list element.
        return Arrays.asList(captured.toString("UTF-8").split(System.lineSeparator()));
    }

    @Test
    void bootstrapPrintsRequestedProperties() throws Throwable {
        Path app = TestArchives.app(dir);
        Path node = TestArchives.write(dir.resolve("node.conf"), TestArchives.NODE_CONF);
        // Each line is "name = value". The description's comma comes out escaped with a backslash,
        // adminhost shows ${MODE} replaced by prod, and webenabled prints an empty value because
        // neither configuration sets it.
        assertEquals(Arrays.asList("applicationname = myapp", "applicationversion = 2.0", "description = app for prod\\, ok",
            "buildtype = DEVELOPMENT", "adminhost = host-prod", "adminport = 2000", "discoveryhosts = h1, h2",
            "memorysize = 512", "memorytype = FILE", "webenabled = "),
            bootstrap("bootstrap", "-nodename", "A.X", "-application", app.toString(), "-nodedeploy", node.toString(),
                "-substitutionvariables", "MODE=prod", "LEVEL=1", "-requestedproperties", "applicationname", "applicationversion",
                "description", "buildtype", "adminhost", "adminport", "discoveryhosts", "memorysize", "memorytype", "webenabled"));
        // Only app.zip and node.conf remain in the folder, so bootstrap writes no files of its own
        // there.
        try (Stream<Path> s = Files.list(dir)) {
            assertEquals(2, s.count());
        }
    }

    @Test
    void propertyRules() throws Throwable {
        // The unknown property is refused even though no -application is given.
        ValidationException unknown = assertThrows(ValidationException.class,
            () -> Main.main0("bootstrap", "-nodename", "A", "-requestedproperties", "memorysize", "nosuchproperty"));
        assertEquals(MessageFormat.format(NodeInstallMessageBundle.BOOTSTRAP_COMMAND_INVALID_PROPERTY, "nosuchproperty"), unknown.getMessage());
        // An option with nothing after it is refused with the missing-value message naming the
        // option.
        ValidationException empty = assertThrows(ValidationException.class,
            () -> Main.main0("bootstrap", "-nodename", "A", "-requestedproperties"));
        assertEquals(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_VALUE, "-requestedproperties"), empty.getMessage());

        // The application defines only a node type named default, and node A names no nodeType.
        // The expected SYSTEM_V shows that a node without a type takes the default type's shared
        // memory settings.
        Path app = TestArchives.write(dir.resolve("app.zip"), TestArchives.jar(TestArchives.manifest("ep-application", "app", "f3.jar"),
            "f3.jar", TestArchives.jar(TestArchives.fragment("f3", null)),
            "app.conf", "name = a, type = \"com.tibco.ep.dtm.configuration.application\", version = \"1\", configuration = { "
                + "ApplicationDefinition = { execution = { nodeTypes = { default = { sharedMemory = { memoryType = SYSTEM_V } } } } } }"));
        Path node = TestArchives.write(dir.resolve("node.conf"), "name = n, type = \"com.tibco.ep.dtm.configuration.node\", "
            + "version = \"1\", configuration = { NodeDeploy = { nodes = { A = {} } } }");
        assertEquals(Arrays.asList("memorytype = SYSTEM_V"), bootstrap("bootstrap", "-nodename", "A", "-application", app.toString(),
            "-nodedeploy", node.toString(), "-requestedproperties", "memorytype"));
    }
}
