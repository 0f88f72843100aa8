/*
 * Builds in memory the jars and files that the install tests feed to the tool, and writes them
 * into a test's temporary folder. jar turns pairs of name and content into archive bytes. manifest
 * and fragment make the manifests that mark a jar as an application or a fragment. app nests these
 * into app.zip together with APP_CONF, and NODE_CONF is the matching node deployment. The tests
 * rely on the exact names, variables and counts in this content, so a change here changes many
 * expected values.
 */
package com.tibco.ep.dtm.nodeinstall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds the archives and files that the tests install: an application with a runnable fragment
 * holding a nested dependency fragment and a native archive, a second runnable fragment, and a
 * fragment that the node's type does not run.
 */
class TestArchives {

    /**
     * Node type big runs only f1 and f3, which is why f2 is never installed. The description uses
     * ${MODE}, and the shared memory settings are what bootstrap prints as memorysize and
     * memorytype.
     */
    static final String APP_CONF = String.join("\n",
            "name = myapp",
            "type = \"com.tibco.ep.dtm.configuration.application\"",
            "version = \"2.0\"",
            "configuration = { ApplicationDefinition = {",
            "  description = \"app for ${MODE}, ok\"",
            "  execution = { buildType = DEVELOPMENT, nodeTypes = { big = {",
            "    fragments = [ f1, f3 ]",
            "    sharedMemory = { memorySizeBytes = 512M, memoryType = FILE } } } } } }");

    /**
     * The triple-quoted strings hold whole configurations that the tool writes to deploy-configs.
     * The node name is quoted because an unquoted dot would make HOCON read A.X as a path of two
     * keys. ${LEVEL} and ${MODE} must be supplied when it is parsed.
     */
    static final String NODE_CONF = String.join("\n",
            "name = mynode",
            "type = \"com.tibco.ep.dtm.configuration.node\"",
            "version = \"1.0\"",
            "configuration = { NodeDeploy = {",
            "  globalConfiguration = [ \"\"\"name = sec, type = \"com.tibco.ep.dtm.configuration.security\", "
                    + "version = \"1.0\", configuration = { Security = { level = ${LEVEL} } }\"\"\" ]",
            "  nodes = { \"A.X\" = { nodeType = big",
            "    communication = { administration = { address = \"host-${MODE}\", transportPort = 2000 },",
            "      discoveryRequestAddresses = [ h1, h2 ] }",
            "    configuration = [ \"\"\"name = nodecfg, type = \"com.example.node\", version = \"1.0\", "
                    + "configuration = { Thing = { x = 1 } }\"\"\" ]",
            "    engines = { e1 = { fragmentIdentifier = f1, configuration = [ \"\"\"name = jvm1, "
                    + "type = \"com.tibco.ep.dtm.configuration.javaengine\", version = \"1.0\", "
                    + "configuration = { JavaEngine = { jvmArgs = [ \"-Xmx256m\" ], "
                    + "systemProperties = { mode = \"${MODE}\" } } }\"\"\" ] } } } } } }");

    /**
     * Write the application archive of the tests.
     *
     * @param dir the folder to write to
     * @param f1Conf the text of f1's configuration file
     * @return the archive
     * @throws IOException on error
     */
    static Path app(Path dir, String f1Conf) throws IOException {
        // The nar has no manifest. It carries one jni library for each of three platforms, and an
        // install extracts only the one for its OS.
        byte[] nar = jar(null,
                "lib/amd64-Linux-gpp/jni/libf1.so", "so",
                "lib/aarch64-Linux-gpp/jni/libf1.so", "so",
                "lib/x86_64-MacOSX-gpp/jni/libf1.dylib", "dylib");
        // dep's configuration uses EP_NODE_NAME, which the tests never pass as a variable.
        byte[] dep = jar(fragment("dep", null), "dep.conf", String.join("\n",
                "name = depcfg, type = \"com.example.dep\", version = \"1.0\"",
                "configuration = { Dep = { node = ${EP_NODE_NAME} } }"));
        // f1 nests dep through its fragment list, and below it names a main class and points its
        // native class path at the nar.
        Manifest f1 = fragment("f1", "lib/dep.jar");
        f1.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.example.Main");
        f1.getMainAttributes().putValue("TIBCO-EP-Native-Class-Path", "lib/f1.nar");
        Manifest app = manifest("ep-application", "app", "fragments/f1.jar fragments/f2.jar fragments/f3.jar");
        // The lib/ class path entry is what becomes the shared/lib folder of an install.
        app.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib/");
        // A null content makes the folder entry lib/. f2 carries an unresolvable variable, so
        // installing it would fail and shows that it is skipped.
        return write(dir.resolve("app.zip"), jar(app,
                "app.conf", APP_CONF,
                "lib/", null,
                "lib/extra.conf", "name = extra, type = \"com.example.extra\", version = \"1.0\", "
                        + "configuration = { Extra = { mode = ${MODE} } }",
                "fragments/f1.jar", jar(f1, "f1.conf", f1Conf, "lib/dep.jar", dep, "lib/f1.nar", nar),
                "fragments/f2.jar", jar(fragment("f2", null), "f2.conf", "broken ${NOT_SET}"),
                "fragments/f3.jar", jar(fragment("f3", null))));
    }

    /**
     * Write the application archive of the tests with a valid f1 configuration.
     *
     * @param dir the folder to write to
     * @return the archive
     * @throws IOException on error
     */
    static Path app(Path dir) throws IOException {
        // ${MODE} sits inside quotes, so the installed f1.conf holds mode = "prod".
        return app(dir, "name = f1cfg, type = \"com.example.f1\", version = \"1.0\", "
                + "configuration = { F1 = { mode = \"${MODE}\" } }");
    }

    /**
     * Write a file.
     *
     * @param file the file
     * @param content a String or byte[]
     * @return the file
     * @throws IOException on error
     */
    static Path write(Path file, Object content) throws IOException {
        // Content that is neither a String nor a byte[] fails the cast with a ClassCastException.
        return Files.write(file, content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8)
                : (byte[]) content);
    }

    /**
     * Make a fragment manifest.
     *
     * @param id the fragment id
     * @param fragmentList the nested fragments or null
     * @return the manifest
     */
    static Manifest fragment(String id, String fragmentList) {
        Manifest m = manifest("ep-java-fragment", id, fragmentList);
        // This is the fragment version that the engine.kds tests read back as 1.2.3.
        m.getMainAttributes().putValue("Package-Version", "1.2.3");
        return m;
    }

    /**
     * Make a manifest.
     *
     * @param type the fragment type
     * @param id the fragment id
     * @param fragmentList the nested fragments or null
     * @return the manifest
     */
    static Manifest manifest(String type, String id, String fragmentList) {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().putValue(FragmentInfo.MANIFEST_FRAGMENT_TYPE_PROPERTY, type);
        m.getMainAttributes().putValue(FragmentInfo.MANIFEST_FRAGMENT_ID_PROPERTY, id);
        // 10.5.0 lies within the accepted product version range, so every fragment built here
        // passes that check.
        m.getMainAttributes().putValue(FragmentInfo.MANIFEST_PRODUCT_VERSION_PROPERTY, "10.5.0");
        // The attribute is left out when the list is null, so a fragment without nested fragments
        // has no such attribute.
        if (fragmentList != null) {
            m.getMainAttributes().putValue(ArchiveInfo.MANIFEST_FRAGMENT_LIST_PROPERTY, fragmentList);
        }
        return m;
    }

    /**
     * Make a jar in memory.
     *
     * @param manifest the manifest or null
     * @param entries pairs of entry name and content (a String, byte[], or null for a folder)
     * @return the jar's bytes
     * @throws IOException on error
     */
    static byte[] jar(Manifest manifest, Object... entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // When a manifest is given, JarOutputStream writes it as the first entry.
        try (JarOutputStream jos = manifest == null ? new JarOutputStream(bos) : new JarOutputStream(bos, manifest)) {
            // Entries come in name and content pairs; an odd count makes entries[i + 1] throw.
            for (int i = 0; i < entries.length; i += 2) {
                jos.putNextEntry(new JarEntry((String) entries[i]));
                Object content = entries[i + 1];
                // Null content leaves the entry empty, as the lib/ folder entry needs.
                if (content != null) {
                    jos.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8)
                            : (byte[]) content);
                }
                jos.closeEntry();
            }
        }
        // Read only after the try block closes the stream, since closing writes the end of the
        // zip, without which the bytes are not a valid archive.
        return bos.toByteArray();
    }
}
