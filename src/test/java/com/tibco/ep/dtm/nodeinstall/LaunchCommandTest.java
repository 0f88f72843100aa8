/*
 * Runs the launch command through Main.main0 and checks the folder tree it installs. That tree
 * holds shared configuration, unpacked fragments, extracted native libraries, deploy
 * configurations, engine folders and the order.txt log of install and start steps. Other tests
 * check that bad arguments, bad inputs and fragments built for too old or too new a product are
 * refused with the bundle's messages. A refused launch must leave the install folder empty, and
 * one that fails part way must leave only the native folder. All inputs come from TestArchives.
 */
package com.tibco.ep.dtm.nodeinstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchCommandTest {

    @TempDir
    Path dir;

    /**
     * Files.createDirectory throws if the folder exists, so each test calls this once.
     */
    private Path out() throws IOException {
        return Files.createDirectory(dir.resolve("out"));
    }

    /**
     * MODE is given as prod on the command line and as fromfile in the variables file. The
     * expected output shows prod, so the command-line value wins; LEVEL comes only from the file.
     */
    private void launch(Path app, Path nodeDeploy, Path out, String... more) throws Throwable {
        String[] args = { "launch", "-nodename", "A.X", "-application", app.toString(), "-nodedeploy", nodeDeploy.toString(),
            "-substitutionvariables", "MODE=prod", "-substitutionvariablesfile",
            TestArchives.write(dir.resolve("svars.properties"), "LEVEL=3\nMODE=fromfile\n").toString(),
            "-applicationinstallpath", out.toString() };
        // Appends the extra arguments after the fixed ones.
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        Main.main0(all);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), "UTF-8");
    }

    @Test
    void launchLaysOutTheNode() throws Throwable {
        Path out = out();
        launch(TestArchives.app(dir), TestArchives.write(dir.resolve("node.conf"), TestArchives.NODE_CONF), out);

        // app.conf lands in shared with ${MODE} replaced.
        assertTrue(read(out.resolve("shared/app.conf")).contains("app for prod, ok"));
        // The application's Class-Path entry lib/ ends up as shared/lib, with ${MODE} replaced.
        assertTrue(read(out.resolve("shared/lib/extra.conf")).contains("mode = prod"));
        // The archive's fragments folder is unpacked per fragment, not copied into shared.
        assertFalse(Files.exists(out.resolve("shared/fragments")));

        assertTrue(read(out.resolve("fragments/f1/f1.conf")).contains("mode = \"prod\""));
        // EP_NODE_NAME is not among the variables passed, yet dep's configuration gets the node
        // name A.X.
        assertTrue(read(out.resolve("fragments/dep/dep.conf")).contains("node = A.X"));
        // f3 has no files besides its manifest but still gets a folder.
        assertTrue(Files.isDirectory(out.resolve("fragments/f3")));
        // f2 is not in node type big's fragment list and is skipped, so its unresolvable
        // ${NOT_SET} never causes an error.
        assertFalse(Files.exists(out.resolve("fragments/f2")));
        // The nested dep.jar is unpacked to fragments/dep rather than left inside f1.
        assertFalse(Files.exists(out.resolve("fragments/f1/lib/dep.jar")));

        // The nar holds libraries for three platforms, but only the one matching this OS's
        // platform stem is extracted.
        try (Stream<Path> s = Files.walk(out.resolve("native"))) {
            List<Path> natives = s.filter(Files::isRegularFile).collect(Collectors.toList());
            assertEquals(1, natives.size());
            assertTrue(natives.get(0).toString().contains(NarSupport.getPlatformStemForThisOS()));
        }

        // Each configuration embedded in the node configuration is written as
        // name-type-version.conf beside a copy of node.conf. sec comes from globalConfiguration,
        // nodecfg from the node and jvm1 from engine e1.
        try (Stream<Path> s = Files.list(out.resolve("deploy-configs"))) {
            assertEquals(Arrays.asList("jvm1-com.tibco.ep.dtm.configuration.javaengine-1.0.conf", "node.conf",
                "nodecfg-com.example.node-1.0.conf", "sec-com.tibco.ep.dtm.configuration.security-1.0.conf"),
                s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        }
        // LEVEL is taken from the variables file.
        assertTrue(read(out.resolve("deploy-configs/sec-com.tibco.ep.dtm.configuration.security-1.0.conf")).contains("level = 3"));

        // The expected order first installs the security configuration, the application and the
        // node deployment. It then starts dep before f1, which nests it, then shared/lib, then the
        // node's and the engine's configurations.
        assertEquals(Arrays.asList(
            "install|" + out.resolve("deploy-configs/sec-com.tibco.ep.dtm.configuration.security-1.0.conf"),
            "install|" + out.resolve("shared/app.conf"),
            "install|" + out.resolve("deploy-configs/node.conf"),
            "start|" + out.resolve("fragments/dep/dep.conf"),
            "start|" + out.resolve("fragments/f1/f1.conf"),
            "start|" + out.resolve("shared/lib/extra.conf"),
            "start|" + out.resolve("deploy-configs/nodecfg-com.example.node-1.0.conf"),
            "start|" + out.resolve("deploy-configs/jvm1-com.tibco.ep.dtm.configuration.javaengine-1.0.conf")),
            Files.readAllLines(out.resolve("order.txt")));

        // The written classPath adds the engine's own folder after the archive's entries. The
        // system property from jvm1 is quoted with escaped quotes and comes before its jvmArgs.
        String kds = read(out.resolve("engines/e1/engine.kds"));
        for (String expected : new String[] { "main = \"com.example.Main\";", "buildType = DEVELOPMENT;",
            "classPath = \"" + out.resolve("shared") + ":" + out.resolve("shared/lib") + ":" + out.resolve("fragments/f1") + ":"
                + out.resolve("fragments/dep") + ":" + out.resolve("engines/e1") + "\";",
            " -Dmode=\\\"prod\\\" -Xmx256m ", "-Dcom.tibco.ep.dtm.fragment.type=\\\"ep-java-fragment\\\"",
            "-Dcom.tibco.ep.dtm.fragment.identifier=\\\"f1\\\"", "-Dcom.tibco.ep.dtm.fragment.version=\\\"1.2.3\\\"" }) {
            // Passing the expected text as the message shows which line was missing when the check
            // fails.
            assertTrue(kds.contains(expected), expected);
        }
        // Engine e1 names jvm1 as its affinity; f3's default engine does not.
        assertTrue(read(out.resolve("engines/e1/default-affinity.conf")).contains("jvm1"));
        assertTrue(read(out.resolve("engines/default-engine-for-f3/engine.kds")).contains("-Dcom.tibco.ep.dtm.fragment.identifier=\\\"f3\\\""));
        assertFalse(read(out.resolve("engines/default-engine-for-f3/default-affinity.conf")).contains("jvm1"));
        // Only e1 and f3's default engine exist; f1 gets no default engine because e1 already runs
        // it.
        try (Stream<Path> s = Files.list(out.resolve("engines"))) {
            assertEquals(2, s.count());
        }
    }

    /**
     * Expects the exact message, so a change to the bundle text or its arguments must change the
     * test too.
     */
    private static void assertRefused(String message, String... args) {
        ValidationException e = assertThrows(ValidationException.class, () -> Main.main0(args));
        assertEquals(message, e.getMessage());
    }

    @Test
    void argumentErrors() throws Throwable {
        String out = out().toString();
        Path node = TestArchives.write(dir.resolve("node.conf"), TestArchives.NODE_CONF);
        assertRefused(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_UNKNOWN_ARGUMENT, "-foo"),
            "launch", "-nodename", "A", "-foo", "-applicationinstallpath", out);
        // An option followed straight by another option counts as having no value.
        assertRefused(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_VALUE, "-nodename"),
            "launch", "-nodename", "-applicationinstallpath", out);
        assertRefused(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_REQUIRED_ARG, "-application"),
            "launch", "-nodename", "A", "-nodedeploy", node.toString(), "-launchmode", "upgrade", "-applicationinstallpath", out);
        // Launch modes are matched case-sensitively, so Install is refused.
        assertRefused(MessageFormat.format(NodeInstallMessageBundle.LAUNCH_COMMAND_INVALID_VALUE, "-launchmode", "Install"),
            "launch", "-nodename", "A", "-launchmode", "Install", "-applicationinstallpath", out);
        assertRefused(MessageFormat.format(NodeInstallMessageBundle.APP_FILE_SYSTEM_PARAMS_INVALID_NODE_NAME, "A/X"),
            "launch", "-nodename", "A/X", "-applicationinstallpath", out);
        // Every refusal happens before anything is written into the install folder.
        try (Stream<Path> s = Files.list(dir.resolve("out"))) {
            assertEquals(0, s.count());
        }
    }

    @Test
    void fragmentProductVersionRange() throws ValidationException {
        // Both ends of the accepted product version range pass. The messages below name 10.6.0 as
        // the newest and 10.0.0-SNAPSHOT as the oldest accepted.
        for (String version : new String[] { "10.0.0-SNAPSHOT", "10.6.0" }) {
            java.util.jar.Manifest m = TestArchives.fragment("f", null);
            m.getMainAttributes().putValue(FragmentInfo.MANIFEST_PRODUCT_VERSION_PROPERTY, version);
            new FragmentInfo("f.jar", m, null, null);
        }
        java.util.jar.Manifest m = TestArchives.fragment("f", null);
        m.getMainAttributes().putValue(FragmentInfo.MANIFEST_PRODUCT_VERSION_PROPERTY, "10.6.1");
        ValidationException tooNew = assertThrows(ValidationException.class, () -> new FragmentInfo("f.jar", m, null, null));
        assertEquals(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_PRODUCT_CREATOR_VERSION_TOO_NEW, "f.jar", "10.6.1", "10.6.0"), tooNew.getMessage());
        // Reuses the manifest, overwriting the attribute with a version below the range.
        m.getMainAttributes().putValue(FragmentInfo.MANIFEST_PRODUCT_VERSION_PROPERTY, "9.9");
        ValidationException tooOld = assertThrows(ValidationException.class, () -> new FragmentInfo("f.jar", m, null, null));
        assertEquals(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_PRODUCT_CREATOR_VERSION_TOO_OLD, "f.jar", "9.9", "10.0.0-SNAPSHOT"), tooOld.getMessage());
    }

    @Test
    void inputErrors() throws Throwable {
        Path out = out();
        Path app = TestArchives.app(dir);
        Path node = TestArchives.write(dir.resolve("node.conf"), TestArchives.NODE_CONF);
        // No -application is given here. The refusal names B, the node names the file knows, each
        // quoted, and the file.
        ValidationException unknownNode = assertThrows(ValidationException.class, () -> Main.main0("launch", "-nodename", "B",
            "-nodedeploy", node.toString(), "-substitutionvariables", "LEVEL=1", "MODE=m", "-applicationinstallpath", out.toString()));
        assertEquals(MessageFormat.format(NodeInstallMessageBundle.NODE_DEPLOY_CONFIG_INFO_UNKNOWN_NODE, "B", "\"A.X\"", node), unknownNode.getMessage());

        // Adds a global configuration with the same name, type and version as the application's
        // lib/extra.conf. The clash is refused, and the message points at the archive entry.
        Path twice = TestArchives.write(dir.resolve("twice.conf"), TestArchives.NODE_CONF.replace("globalConfiguration = [ \"\"\"name = sec",
            "globalConfiguration = [ \"\"\"name = extra, type = \"com.example.extra\", version = \"1.0\", configuration = { Extra = {} }\"\"\", \"\"\"name = sec"));
        ValidationException duplicate = assertThrows(ValidationException.class, () -> launch(app, twice, out));
        assertTrue(duplicate.getMessage().contains("app.zip:lib/extra.conf"), duplicate.getMessage());

        // An entry named ../evil.txt would land outside the install folder. Launch fails with an
        // IOException, writes nothing there and leaves the install folder empty.
        Path outside = TestArchives.write(dir.resolve("outside.zip"), TestArchives.jar(TestArchives.manifest("ep-application", "app", "f3.jar"),
            "f3.jar", TestArchives.jar(TestArchives.fragment("f3", null)), "../evil.txt", "x"));
        assertThrows(IOException.class, () -> Main.main0("launch", "-nodename", "A", "-application", outside.toString(),
            "-applicationinstallpath", out.toString()));
        assertFalse(Files.exists(dir.resolve("evil.txt")));
        try (Stream<Path> s = Files.list(out)) {
            assertEquals(0, s.count());
        }
    }

    @Test
    void failurePartWayCleansUp() throws Throwable {
        Path out = out();
        // f1's configuration uses an undefined variable, so launch fails after the natives are
        // extracted; only the native folder is expected to remain.
        Path app = TestArchives.app(dir, "name = f1cfg, type = t, version = \"1\", configuration = { F1 = { x = ${UNDEFINED} } }");
        ValidationException e = assertThrows(ValidationException.class,
            () -> launch(app, TestArchives.write(dir.resolve("node.conf"), TestArchives.NODE_CONF), out));
        assertTrue(e.getMessage().contains("UNDEFINED"));
        try (Stream<Path> s = Files.list(out)) {
            assertEquals(Arrays.asList("native"), s.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
        }
    }
}
