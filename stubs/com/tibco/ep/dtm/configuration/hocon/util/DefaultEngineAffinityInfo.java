// Stand-in for the maker's HOCON utility library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configurations that apply to an engine by default, written to the engine's folder.
 */
public class DefaultEngineAffinityInfo {

    private static final String FILE_NAME = "default-affinity.conf";

    private final Path filePath;
    private final List<Map<String, String>> configurations = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param engineInstanceFolder the engine's folder
     */
    public DefaultEngineAffinityInfo(Path engineInstanceFolder) {
        this.filePath = engineInstanceFolder.resolve(FILE_NAME);
    }

    /**
     * Add a configuration.
     *
     * @param name its name
     * @param type its type
     * @param version its version
     */
    public void addConfig(String name, String type, String version) {
        Map<String, String> configuration = new LinkedHashMap<>();
        configuration.put("name", name);
        configuration.put("type", type);
        configuration.put("version", version);
        configurations.add(configuration);
    }

    /**
     * Write the added configurations, in order, as {@code configurations = [ ... ]}.
     *
     * @throws IOException if the file cannot be written
     */
    public void write() throws IOException {
        try (Writer w = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
            ConfigUtils.renderConfig(ConfigFactory.empty().withValue("configurations",
                    ConfigValueFactory.fromIterable(configurations)), w);
        }
    }

    /**
     * Get the file written.
     *
     * @return the file path
     */
    public Path getFilePath() {
        return filePath;
    }
}
