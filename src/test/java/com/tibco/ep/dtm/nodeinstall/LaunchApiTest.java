/*
 * Drives LaunchCommand through its Java constructor and launch() instead of the command line, then
 * reads back what it wrote. launch() returns an AppFileSystemState describing the application and
 * its engines. JavaEngineConfigCreator.parseKDSFile turns a written engine.kds into a CreatorInfo
 * whose fields are checked against the install folder. The helper creates the install folder
 * itself, so it can be called only once per folder.
 */
package com.tibco.ep.dtm.nodeinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchApiTest {

    @TempDir
    Path dir;

    /**
     * Uses node A.X, MODE=prod as a property and LEVEL=3 from a variables file, the same inputs
     * the command-line tests pass as arguments. The last argument, the launch mode, is left null.
     */
    private AppFileSystemState launch(Path out) throws Exception {
        Properties props = new Properties();
        props.setProperty("MODE", "prod");
        return new LaunchCommand("A.X", TestArchives.app(dir), TestArchives.write(dir.resolve("node.conf"), TestArchives.NODE_CONF),
            TestArchives.write(dir.resolve("svars.properties"), "LEVEL=3"), props, Files.createDirectory(out), null).launch();
    }

    @Test
    void launchReturnsTheState() throws Exception {
        Path out = dir.resolve("out");
        AppFileSystemState state = launch(out);
        assertEquals("myapp", state.getAppName());
        assertEquals("2.0", state.getAppVersion());
        // Unlike bootstrap's printed line, the state holds the description with its comma
        // unescaped.
        assertEquals("app for prod, ok", state.getAppDescription());
        // The engines are sorted by name so the test does not depend on the array's order. f3 has
        // no engine in the node configuration and gets one named default-engine-for-f3.
        assertEquals(Arrays.asList("default-engine-for-f3 f3 ep-java-fragment", "e1 f1 ep-java-fragment"),
            Arrays.stream(state.getEngineDescriptions()).sorted(Comparator.comparing(AppFileSystemState.EngineDesc::getEngineName))
                .map(d -> d.getEngineName() + " " + d.getFragmentID() + " " + d.getFragmentType()).collect(Collectors.toList()));
        // Eight lines, the same install and start entries that LaunchCommandTest lists one by one.
        assertEquals(8, Files.readAllLines(out.resolve("order.txt")).size());
        assertTrue(Files.exists(out.resolve("engines/e1/engine.kds")));
    }

    @Test
    void constructorRefusesBadModes() throws Exception {
        Path node = TestArchives.write(dir.resolve("node.conf"), TestArchives.NODE_CONF);
        // Upgrade mode needs an application. This constructor's message names "application"
        // without the dash that the command-line message uses.
        ValidationException upgrade = assertThrows(ValidationException.class,
            () -> new LaunchCommand("A", null, node, null, null, dir, "upgrade"));
        assertEquals(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_REQUIRED_ARG, "application"), upgrade.getMessage());
        ValidationException word = assertThrows(ValidationException.class,
            () -> new LaunchCommand("A", null, node, null, null, dir, "reinstall"));
        // Any other word is refused, and the message names the parameter and the value.
        assertEquals(MessageFormat.format(NodeInstallMessageBundle.LAUNCH_COMMAND_INVALID_VALUE, "launchmode", "reinstall"), word.getMessage());
    }

    @Test
    void parseKDSFileReadsBackWhatLaunchWrote() throws Exception {
        Path out = dir.resolve("out");
        launch(out);
        JavaEngineConfigCreator.CreatorInfo info = JavaEngineConfigCreator.parseKDSFile(out.resolve("engines/e1/engine.kds"));
        assertEquals("e1", info.engineName);
        // The archive-contributed class path is shared, shared/lib, f1 and its nested dep, joined
        // by colons. The engine's own folder, which ends the written classPath, is not part of it.
        assertEquals(String.join(":", out.resolve("shared").toString(), out.resolve("shared/lib").toString(),
            out.resolve("fragments/f1").toString(), out.resolve("fragments/dep").toString()), info.archiveContributedJavaClassPath);
        // The native path runs through f1's unpacked nar to a platform folder and ends at its jni
        // folder; the platform part in between depends on the OS.
        assertTrue(info.archiveContributedNativeLibraryPath.startsWith(out.resolve("native/fragments/f1/lib/f1/lib/").toString()));
        assertTrue(info.archiveContributedNativeLibraryPath.endsWith("/jni"));
        assertEquals("com.example.Main", info.mainMethodName);
        assertEquals("DEVELOPMENT", info.buildType);
        assertEquals(out.resolve("engines/e1"), info.engineInstanceFolder);
        assertEquals("ep-java-fragment", info.fragmentType);
        assertEquals("f1", info.fragmentID);
        assertEquals("1.2.3", info.fragmentVersion);
    }

    @Test
    void kdsValueRules() throws Exception {
        // The space and colon in the install path make each class path entry quoted with escaped
        // quotes. The engine folder and fragment id still parse back correctly.
        Path out = dir.resolve("my dir:x");
        launch(out);
        JavaEngineConfigCreator.CreatorInfo info = JavaEngineConfigCreator.parseKDSFile(out.resolve("engines/e1/engine.kds"));
        assertEquals(out.resolve("engines/e1"), info.engineInstanceFolder);
        // The parsed class path keeps those escaped quotes around each entry, while the engine
        // folder comes back as a plain path.
        assertEquals("\\\"" + out.resolve("shared") + "\\\":\\\"" + out.resolve("shared/lib") + "\\\":\\\"" + out.resolve("fragments/f1")
            + "\\\":\\\"" + out.resolve("fragments/dep") + "\\\"", info.archiveContributedJavaClassPath);
        assertEquals("f1", info.fragmentID);

        // A reader lets the parser take hand-written text. An empty main and an empty identifier
        // come back as null, and a value wrapped in escaped quotes comes back without them.
        JavaEngineConfigCreator.CreatorInfo empty = JavaEngineConfigCreator.parseKDSFile(new BufferedReader(new StringReader(
            "main = \"\";\nvmOptions = \"-Dcom.tibco.ep.dtm.fragment.identifier= -Dcom.tibco.ep.dtm.fragment.type=\\\"t\\\"\";\n")));
        assertNull(empty.mainMethodName);
        assertNull(empty.fragmentID);
        assertEquals("t", empty.fragmentType);
    }
}
