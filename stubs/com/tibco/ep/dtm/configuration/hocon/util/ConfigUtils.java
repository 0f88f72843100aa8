// Stand-in for the maker's HOCON utility library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigIncludeContext;
import com.typesafe.config.ConfigIncluder;
import com.typesafe.config.ConfigIncluderClasspath;
import com.typesafe.config.ConfigIncluderFile;
import com.typesafe.config.ConfigIncluderURL;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

/**
 * HOCON path, parse and render helpers.
 */
public class ConfigUtils {

    /**
     * Append keys to a path, quoting each key where HOCON needs it.
     *
     * @param path the path
     * @param keys the keys
     * @return the longer path
     */
    public static String appendToPath(String path, String... keys) {
        return path + "." + ConfigUtil.joinPath(keys);
    }

    /**
     * Append keys to a path as they are given.
     *
     * @param path the path
     * @param keys the keys, which may be paths themselves
     * @return the longer path
     */
    public static String appendToPathWithoutQuoting(String path, String[] keys) {
        return path + "." + String.join(".", keys);
    }

    /**
     * Get the parse options used for configuration input.
     *
     * @param syntax the syntax
     * @param includer what handles {@code include}
     * @param originDescription the origin named in errors
     * @return the options
     */
    public static ConfigParseOptions defaultConfigParseOptions(ConfigSyntax syntax, ConfigIncluder includer,
            String originDescription) {
        return ConfigParseOptions.defaults().setSyntax(syntax).setIncluder(includer)
                .setOriginDescription(originDescription).setAllowMissing(false);
    }

    /**
     * Parse and resolve a configuration.
     *
     * @param reader the input
     * @param options the parse options
     * @return the resolved configuration
     * @throws ConfigException if it does not parse or resolve
     */
    public static Config parseReader(Reader reader, ConfigParseOptions options) {
        return ConfigFactory.parseReader(reader, options).resolve();
    }

    /**
     * Write a configuration as HOCON text that parses back to it.
     *
     * @param config the configuration
     * @param writer the output
     * @throws IOException if writing fails
     */
    public static void renderConfig(Config config, Writer writer) throws IOException {
        writer.write(config.root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false)));
    }

    /**
     * An includer that refuses every form of {@code include}.
     */
    public static class DisabledIncluder implements ConfigIncluder, ConfigIncluderFile, ConfigIncluderURL,
            ConfigIncluderClasspath {

        private final String sourceDesc;
        private final String sourceFlavor;

        /**
         * Constructor.
         *
         * @param sourceDesc the source being parsed
         * @param sourceFlavor the kind of source
         */
        public DisabledIncluder(String sourceDesc, String sourceFlavor) {
            this.sourceDesc = sourceDesc;
            this.sourceFlavor = sourceFlavor;
        }

        @Override
        public ConfigIncluder withFallback(ConfigIncluder fallback) {
            return this;
        }

        @Override
        public ConfigObject include(ConfigIncludeContext context, String what) {
            throw refuse(what);
        }

        @Override
        public ConfigObject includeFile(ConfigIncludeContext context, File what) {
            throw refuse(what);
        }

        @Override
        public ConfigObject includeURL(ConfigIncludeContext context, URL what) {
            throw refuse(what);
        }

        @Override
        public ConfigObject includeResources(ConfigIncludeContext context, String what) {
            throw refuse(what);
        }

        private ConfigException refuse(Object what) {
            return new ConfigException.Generic(String.format("include of \"%s\" is not allowed in %s %s", what,
                    sourceFlavor, sourceDesc));
        }
    }
}
