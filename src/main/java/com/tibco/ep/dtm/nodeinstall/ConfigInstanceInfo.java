package com.tibco.ep.dtm.nodeinstall;

import static com.tibco.ep.dtm.configuration.hocon.util.BasicUtils.assertNotNull;
import static com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils.appendToPath;
import static com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils.defaultConfigParseOptions;
import static com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils.parseReader;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils.DisabledIncluder;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValueFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Representation and utilities for configuration instances being installed to the node.
 *
 */
class ConfigInstanceInfo {

    private static final String ENVELOPE_NAME_KEY = "name";
    private static final String ENVELOPE_TYPE_KEY = "type";
    private static final String ENVELOPE_VERSION_KEY = "version";
    private static final String ENVELOPE_CONFIG_KEY = "configuration";
    private static final String ENGINE_AFFINITY_KEY = "associatedWithEngines";

    private final String rawConfig;
    private final Config config;
    private final String name;
    private final String type;
    private final String version;
    private final Path targetFile;
    private final String sourceDesc;
    private final Set<String> defaultAssociatedEngineNames = new HashSet<>();

    static Properties loadSvars(Properties builtinProperties, Path svarsFile, Properties commandLineSvars)
            throws ValidationException, IOException {
        // The merge is done into builtinProperties itself, so the caller's object is modified and
        // returned.
        Properties mergedProps = builtinProperties;
        if (svarsFile != null) {
            try (InputStream is = Files.newInputStream(svarsFile)) {
                // Properties.load reads the stream as ISO-8859-1.
                mergedProps.load(is);
            }
        }
        // Later sources win on a shared key: the svars file overrides built-ins, and command-line
        // svars override both.
        if (commandLineSvars != null) {mergedProps.putAll(commandLineSvars);}
        // Validation runs on the merged set, after all overrides are applied.
        SubstitutingReader.validateSvars(mergedProps);
        return mergedProps;
    }

    /**
     * Build configuration instance information from a configuration
     * payload.
     * 
     * @param name the name to associate with the configuration. Must not be {@code null}.
     * @param type the configuration type string to associate with the
     * configuration. Must not be {@code null}.
     * @param version the configuration instance version to associate with the
     * configuration. Must not be {@code null}.
     * @param rootObject the root configuration object under which the
     * configuration payload is expected to be found. Must not be {@code null}.
     * @param payload the configuration payload to associate with the configuration.
     * The payload should be available at the object within the configuration {@code config}
     * identified by the path debug string "{@code configuration.}{@code <rootObject>}". Must not be {@code null}.
     * @param sourceDesc a human-readable source description that identifies the source
     * configuration for this service configuration.
     * @param targetFile the target file to which service configuration data should be written
     * @throws InternalErrorException if the configuration cannot be rendered
     * @throws IllegalArgumentException if any of the method arguments are {@code null}.
     */
    ConfigInstanceInfo(String name, String type, String version, String rootObject, ConfigObject payload, String sourceDesc, Path targetFile) {

        assertNotNull("name", name);
        assertNotNull("type", type);
        assertNotNull("version", version);
        assertNotNull("rootObject", rootObject);
        assertNotNull("payload", payload);
        assertNotNull("sourceDesc", sourceDesc);
        assertNotNull("targetFile", targetFile);

        this.name = name;
        this.type = type;
        this.version = version;

        // Builds the same envelope the parsing constructors expect, so getConfigContent and
        // hasAffinityWith work the same on this instance. The payload sits under
        // "configuration.<rootObject>".
        this.config = ConfigFactory.empty()
                                   .withValue(ENVELOPE_NAME_KEY, ConfigValueFactory.fromAnyRef(name))
                                   .withValue(ENVELOPE_TYPE_KEY, ConfigValueFactory.fromAnyRef(type))
                                   .withValue(ENVELOPE_VERSION_KEY, ConfigValueFactory.fromAnyRef(version))
                                   .withValue(appendToPath(ENVELOPE_CONFIG_KEY, rootObject), payload);
        this.targetFile = targetFile;
        this.sourceDesc = sourceDesc;

        // Rendering happens here so that write() can emit text like the other constructors. The
        // written file is the rendered envelope, not any original source text.
        try (StringWriter sw = new StringWriter()) {
            ConfigUtils.renderConfig(this.config, sw);
            sw.flush();
            this.rawConfig = sw.toString();
        }
        catch (IOException e) {
            throw new InternalErrorException(NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_WRITE_ERROR, e);
        }
    }

    /**
     * Create an {@code ConfigInstanceInfo} instance from a file. The file is expected to
     * contain a typesafe HOCON-formatted service configuration payload with a root
     * {@code name} value (the name for the configuration payload),
     * {@code type} value (the service configuration type),
     * and {@code version} value (the version of this configuration) that precedes the service-specific configuration
     * payload. The service-specific payload is expected within the {@code configuration} node within the service
     * configuration file. The file content is also subject to the processing detailed in
     * {@link SubstitutingReader}.
     * 
     * This constructor
     * produces a {@code ConfigInstanceInfo} instance.
     * 
     * @param configFile the {@link Path} to the file to use as input for the service configuration
     * @param svars the system variable properties used to expand substitution variables in the provided
     * {@code configFile}
     * @param configFolder the target node deployment directory, where node deploy configuration files should be written.
     * @param nodeOfflineMode if {@code true}, schema validation is skipped for engine configuration fragments
     * @throws IOException if there is a problem reading from the configuration input
     * @throws ValidationException if there is a problem with the configuration input
     * (e.g., if it violates any of the specified service configuration restraints)
     * @throws ConfigException if the config file can't be parsed for any reason.
     * @throws IllegalArgumentException if any of the method arguments are {@code null}.
     */
    ConfigInstanceInfo(Path configFile, Properties svars, Path configFolder, boolean nodeOfflineMode)
            throws ConfigException, ValidationException, IOException {

        assertNotNull("configFile", configFile);
        assertNotNull("svars", svars);
        assertNotNull("configFolder", configFolder);

        Config config;
        String sourceDesc = configFile.toString();

        String configStr;
        try (BufferedReader fr = Files.newBufferedReader(configFile)) {
            // Substitution runs on the raw text before HOCON parsing, so svars can appear anywhere
            // in the file. The stored rawConfig is the substituted text.
            configStr = readAndSubstituteInput(fr, sourceDesc, svars);
        }
        
        // The file path becomes the source description for parse and validation errors.
        config = parseConfig(configStr, configFile.toString(),
                NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_NODE_DEPLOY_DESC,
                nodeOfflineMode);

        // name, type and version are null if the keys are absent. None of the parsing constructors
        // rejects that.
        this.name = getConfigName(config);
        this.type = getConfigType(config);
        this.version = getConfigVersion(config);
        this.config = config;
        // The output keeps the source file's name but is placed in configFolder.
        this.targetFile = configFolder.resolve(configFile.getFileName());
        this.sourceDesc = sourceDesc;
        this.rawConfig = configStr;
    }

    /**
     * Create an {@code ConfigInstanceInfo} instance from an app archive entry. The entry is expected to
     * contain a typesafe HOCON-formatted service configuration payload with a root
     * {@code name} value (the name for the configuration payload),
     * {@code type} value (the service configuration type),
     * and {@code version} value (the version of this configuration) that precedes the service-specific configuration
     * payload. The service-specific payload is expected within the {@code configuration} node within the service
     * configuration. The content is also subject to the processing detailed in
     * {@link SubstitutingReader}.
     * 
     * This constructor produces a {@code ConfigInstanceInfo} instance.
     * 
     * @param appArchiveZipFile the app archive zip file that is the main decoding context.
     * @param reader the {@link Reader} to use as input for the service configuration
     * @param svars the system variable properties used to expand substitution variables in the provided
     * input
     * @param configFolder the target node deployment directory, where node deploy configuration files should be written.
     * @param entName the name of the zip entry that we're building configuration instance information from
     * @param nodeOfflineMode if {@code true}, schema validation is skipped for engine configuration fragments
     * @throws IOException if there is a problem reading from the configuration input
     * @throws ValidationException if there is a problem with the configuration input
     * (e.g., if it violates any of the specified service configuration restraints)
     * @throws ConfigException if the config file can't be parsed for any reason.
     * @throws IllegalArgumentException if any of the method arguments are {@code null}.
     */
    ConfigInstanceInfo(ZipFile appArchiveZipFile, Reader reader, Properties svars, Path configFolder, String entName, boolean nodeOfflineMode)
            throws ConfigException, ValidationException, IOException {
        
        assertNotNull("appArchiveZipFile", appArchiveZipFile);
        assertNotNull("reader", reader);
        assertNotNull("svars", svars);
        assertNotNull("configFolder", configFolder);
        assertNotNull("entName", entName);

        // The source description has the form "<zip path>:<entry name>", for error reporting.
        String sourceDesc = appArchiveZipFile.getName() + ":" + entName;
        String configStr = readAndSubstituteInput(reader, sourceDesc, svars);

        Config config = parseConfig(configStr, sourceDesc,
                NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_APP_ARCHIVE_DESC,
                nodeOfflineMode);
        
        this.name = getConfigName(config);
        this.type = getConfigType(config);
        this.version = getConfigVersion(config);
        this.config = config;

        Path resolvedTarget = configFolder.resolve(entName);
        Path normalizedFolder = configFolder.toAbsolutePath().normalize();
        Path normalizedTarget = resolvedTarget.toAbsolutePath().normalize();
        // Path.startsWith compares whole name components, so "/n/cfg2" does not count as inside
        // "/n/cfg". An entry of "../x.conf" normalizes outside the folder and is rejected. An
        // entry of "" or "." normalizes to the folder itself and is rejected by the equality test.
        // This check runs only after parsing and validation, so a bad entry that also fails to
        // parse reports the parse error first.
        if (!normalizedTarget.startsWith(normalizedFolder) || normalizedTarget.equals(normalizedFolder)) {
            throw new IOException("Archive entry " + entName + " does not resolve to a file within " + configFolder);
        }

        // The un-normalized resolved path is stored. It was checked above only in its absolute,
        // normalized form.
        this.targetFile = resolvedTarget;
        this.sourceDesc = sourceDesc;
        this.rawConfig = configStr;
    }

    /**
     * Create an {@code ConfigInstanceInfo} instance from a file. The file is expected to
     * contain a typesafe HOCON-formatted service configuration payload with a root
     * {@code name} value (the name for the configuration payload),
     * {@code type} value (the service configuration type),
     * and {@code version} value (the version of this configuration) that precedes the service-specific configuration
     * payload. The service-specific payload is expected within the {@code configuration} node within the service
     * configuration file. The file content is also subject to the processing detailed in
     * {@link SubstitutingReader}.
     * 
     * This constructor produces a {@code ConfigInstanceInfo} instance.
     * <p>
     * NOTE: this form of constructor does not take a target output directory; the target file
     * is the source file itself.
     * </p>
     * 
     * @param sourceFileName the fragment file that we're building configuration instance information from
     * @param svars the system variable properties used to expand substitution variables in the provided
     * file
     * @param sourceDesc the source description
     * @param nodeOfflineMode if {@code true}, schema validation is skipped for engine configuration fragments
     * @param defaultAssociatedEngineNames the names of the currently active engine processes (to be used in the case where an engine affinity has not been specified)
     * @throws IOException if there is a problem reading from the configuration input
     * @throws ValidationException if there is a problem with the configuration input
     * (e.g., if it violates any of the specified service configuration restraints)
     * @throws ConfigException if the config file can't be parsed for any reason.
     * @throws IllegalArgumentException if any of the required method arguments are {@code null}.
     */
    ConfigInstanceInfo(Path sourceFileName, Properties svars, String sourceDesc, boolean nodeOfflineMode,
            Set<String> defaultAssociatedEngineNames)
        throws ConfigException, ValidationException, IOException {
        
        assertNotNull("sourceFileName", sourceFileName);
        assertNotNull("svars", svars);
        assertNotNull("sourceDesc", sourceDesc);

        String configStr;
        try (BufferedReader fr = Files.newBufferedReader(sourceFileName)) {
            configStr = readAndSubstituteInput(fr, sourceDesc, svars);
        }
        
        Config config = parseConfig(configStr, sourceDesc,
                NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_FRAGMENT_ARCHIVE_DESC,
                nodeOfflineMode);

        this.name = getConfigName(config);
        this.type = getConfigType(config);
        this.version = getConfigVersion(config);
        this.config = config;
        
        // The target is the source file itself, so write() overwrites the fragment with its
        // substituted text, not the text originally on disk.
        this.targetFile = sourceFileName;
        this.sourceDesc = sourceDesc;
        this.rawConfig = configStr;

        // The names are copied into this instance's own set, so later changes to the caller's set
        // have no effect. A null set leaves the defaults empty.
        if (defaultAssociatedEngineNames != null) {
            this.defaultAssociatedEngineNames.addAll(defaultAssociatedEngineNames);
        }
    }

    /**
     * Create an {@code ConfigInstanceInfo} instance from a string. The string is expected to
     * contain a typesafe HOCON-formatted service configuration payload with a root
     * {@code name} value (the name for the configuration payload),
     * {@code type} value (the service configuration type),
     * and {@code version} value (the version of this configuration) that precedes the service-specific configuration
     * payload. The service-specific payload is expected within the {@code configuration} node within the service
     * configuration. The content is also subject to the processing detailed in
     * {@link SubstitutingReader}.
     * 
     * This constructor produces a {@code ConfigInstanceInfo} instance.
     * 
     * @param configStr the input string to use as as the service configuration
     * @param svars the system variable properties used to expand substitution variables in the provided
     * {@code configStr}
     * @param configFolder the target node deployment directory, where node deploy configuration files should be written.
     * @param sourceDesc a human-readable source description that identifies the source
     * configuration for this service configuration.
     * @param nodeOfflineMode if {@code true}, schema validation is skipped for engine configuration fragments
     * @param defaultAssociatedEngineNames the names of the currently active engine processes (to be used in the case where an engine affinity has not been specified)
     * @throws IOException if there is a problem reading from the configuration input
     * @throws ValidationException if there is a problem with the configuration input
     * (e.g., if it violates any of the specified service configuration restraints)
     * @throws ConfigException if the config file can't be parsed for any reason.
     * @throws IllegalArgumentException if any of the required method arguments are {@code null}.
     */
    ConfigInstanceInfo(String configStr, Properties svars, Path configFolder, String sourceDesc, boolean nodeOfflineMode,
            Set<String> defaultAssociatedEngineNames)
        throws ConfigException, ValidationException, IOException {
        
        assertNotNull("configStr", configStr);
        assertNotNull("svars", svars);
        assertNotNull("configFolder", configFolder);
        assertNotNull("sourceDesc", sourceDesc);

        String substitutedStr;
        // The string is run through the same substitution as file input, so svars behave
        // identically for both.
        try (StringReader sr = new StringReader(configStr)) {
            substitutedStr = readAndSubstituteInput(sr, sourceDesc, svars);
        }
        
        Config config = parseConfig(substitutedStr, sourceDesc,
                NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_NODE_DEPLOY_DESC,
                nodeOfflineMode);

        this.name = getConfigName(config);
        this.type = getConfigType(config);
        this.version = getConfigVersion(config);
        this.config = config;
        
        //
        // Calculate output file name
        //
        
        String configFileName = sanitizeAsFileName(
            MessageFormat.format("{0}-{1}-{2}.conf", this.name, this.type, this.version));
        // One output file per name-type-version triple; a second instance with the same triple
        // resolves to the same target file. A missing key is formatted by MessageFormat as "null"
        // in the file name.
        this.targetFile = configFolder.resolve(configFileName);
        this.sourceDesc = sourceDesc;
        this.rawConfig = substitutedStr;

        if (defaultAssociatedEngineNames != null) {
            this.defaultAssociatedEngineNames.addAll(defaultAssociatedEngineNames);
        }
    }
    
    /**
     * Parse the config data in the {@code sourceStr} string, using the provided {@code sourceDesc}
     * for reporting on source issues.
     * 
     * @param sourceStr the source string to parse (not {@code null})
     * @param sourceDesc the source description, used for reporting (not {@code null})
     * @param sourceFlavor the source flavor string, used in conjunction with the {@code sourceDesc}
     * by the disabled {@code include} handling (not {@code null})
     * @param nodeOfflineMode if {@code true}, schema validation is skipped for engine configuration fragments
     * @return the parsed configuration
     * @throws ConfigException if there are issues with the parsed source
     * @throws ValidationException if the parsed configuration fails validation
     * @throws IllegalArgumentException if any arguments are {@code null}
     */
    private static Config parseConfig(String sourceStr, String sourceDesc, String sourceFlavor, boolean nodeOfflineMode)
            throws ConfigException, ValidationException, IOException {

        assertNotNull("sourceStr", sourceStr);
        assertNotNull("sourceDesc", sourceDesc);
        assertNotNull("sourceFlavor", sourceFlavor);

        // Includes are routed to DisabledIncluder, and the source description names the origin in
        // parse errors.
        ConfigParseOptions cpo = defaultConfigParseOptions(ConfigSyntax.CONF,
                                                           new DisabledIncluder(sourceDesc, sourceFlavor),
                                                           sourceDesc);

        
        try (StringReader sr = new StringReader(sourceStr)) {
            Config config = parseReader(sr, cpo);

            //
            // The default schema is only required for node deploy config, app
            // config, and application fragments. In bootstrap (engine-less) mode,
            // it is not required for application fragments, but node deploy config
            // and app definitions are still checked.
            //
            
            String configType = getConfigType(config);
            // Validation needs the type before the config is validated, so the type is read from
            // the unchecked parse. A missing type yields null and turns off the default-schema
            // requirement. Offline mode relaxes only engine fragments; app and node deploy types
            // always require the default schema.
            boolean schemaRequired = ((configType != null) &&
                                      (
                                          AppDefinitionInfo.isAppConfigType(configType) ||
                                          NodeDeployConfigInfo.isNodeDeployConfigType(configType) ||
                                          (!nodeOfflineMode && FragmentInfo.isConfigTypeForEngineConfig(configType))
                                      ));
            // Validation is done here, inside parsing, so every constructor that parses input
            // rejects a bad config before any field is assigned.
            ValidationResult result = new Validator().setRequireDefaultSchema(schemaRequired).validate(config);
            if (result.hasErrors()) {
                throw result.toException();
            }
            
            return config;

        }        
    }
    
    /**
     * Read content from the provided {@code reader} and perform svar substitution, using the
     * provided svar {@code properties}. The content is available as a final string.
     * 
     * @param reader the {@link Reader} to read the input content from (not {@code null})
     * @param sourceDesc the source description identifying from where the content originates, for debugging
     * purposes (not {@code null})
     * @param svars the system variable properties used to expand substitution variables in the input
     * (not {@code null})
     * 
     * @return the substituted content
     * @throws ValidationException if there is an issue substituting the contents
     * @throws IOException if there is an issue reading the contents
     * @throws IllegalArgumentException if any arguments are {@code null}
     */
    private static String readAndSubstituteInput(Reader reader, String sourceDesc, Properties svars)
            throws ValidationException, IOException {

        assertNotNull("reader", reader);
        assertNotNull("sourceDesc", sourceDesc);
        assertNotNull("svars", svars);

        try (SubstitutingReader r = new SubstitutingReader(reader, svars, sourceDesc);
             StringWriter sw = new StringWriter()) {
            
            char buf[] = new char[8192];
            int n;
            
            // Reading stops when the reader reports end of input (-1). Each chunk is at most 8192
            // characters.
            while ((n = r.read(buf, 0, buf.length)) > 0) {
                sw.write(buf, 0, n);
            } // while contents
            
            // Closing the SubstitutingReader also closes the caller's reader.
            return sw.toString();

        }
    }

    /**
     * Makes a single path segment from the name-type-version string by escaping '/', '\\' and '%'
     * as '%' plus lowercase hex. For example, name "a/b", type "t" and version "1" give
     * "a%2fb-t-1.conf". '%' is escaped too, so a literal "%2f" in a name becomes "%252f" and
     * cannot collide with an escaped slash. All other characters pass through unchanged.
     */
    private static String sanitizeAsFileName(String fileName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fileName.length(); ++i) {
            char c = fileName.charAt(i);
            switch (c) {
            case '/':
            case '\\':
            case '%':
            {
                sb.append('%').append(Integer.toHexString(c));
                break;
            }
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return MessageFormat.format(NodeInstallMessageBundle.CONFIG_INSTANCE_INFO_CONFIG_DESC,
                                    this.name, this.type, this.version,
                                    this.sourceDesc);
    }

    /**
     * @return the defaultAssociatedEngineNames
     */
    Set<String> getDefaultAssociatedEngineNames() {
        // Callers get a read-only view; the set itself is filled only by the constructors.
        return Collections.unmodifiableSet(this.defaultAssociatedEngineNames);
    }

    /**
     * Return the destination file for this service configuration.
     * 
     * @return the destination file for this service configuration
     */
    Path getTargetFile() {
        return this.targetFile;
    }

    /**
     * Return the source description for this config instance, for debugging purposes.
     * 
     * @return the source description for this config instance
     */
    String getSourceDesc() {
        return this.sourceDesc;
    }

    /**
     * Return the name of this configuration instance.
     * 
     * @return the name of this configuration instance
     */
    String getName() {
        return this.name;
    }

    /**
     * Return the type of this configuration instance.
     * 
     * @return the type of this configuration instance
     */
    String getType() {
        return this.type;
    }

    /**
     * Return the version of this configuration instance.
     * 
     * @return the version of this configuration instance
     */
    String getVersion() {
        return this.version;
    }

    /**
     * @return the config
     */
    Config getConfig() {
        return this.config;
    }

    /**
     * Write the raw content of this service configuration instance to its target file.
     * 
     * @throws IOException if there was a problem writing the file
     */
    void write()
            throws IOException {
                
        // Reading used UTF-8 by default, and writing uses UTF-8 too, so text round-trips. An
        // existing target file is truncated and replaced.
        try (BufferedWriter w = Files.newBufferedWriter(this.targetFile, Charset.forName("UTF-8"))) {
            w.write(this.rawConfig);
            w.flush();
        }
    }

    /**
     * Return {@code true} if and only if this service configuration has an explicit service configuration affinity
     * for the specified engine name -OR- it has no explicit affinities and the specified engine name is included
     * as a default service affinity (or there are no default affinities), {@code false} in all other cases.
     * <p>
     * Affinity between a service configuration
     * and an engine is indicated by the {@code associatedWithEngines} field under the first of the given root
     * objects within the {@code configuration} node that has one. If it is present, then this service
     * configuration will <i>only</i> be active for engines matching its {@code associatedWithEngines} list,
     * which is a list of regular expressions for matching engine names. If the {@code associatedWithEngines}
     * field is absent, then the default associated engine names are used; if there are none, all engines match.
     * </p>
     * <p>Example of valid {@code associatedWithEngines} usage:
     * <pre>
     *  name : "SampleConfig"
     *  type : "sample.type"
     *  version : "1.0"
     *  configuration : {
     *      SampleRoot : {
     *          logLevel : debug
     *          associatedWithEngines : ["Engine.*", "BE1", "BE23" ]
     *      }
     *  }
     * </pre>
     * </p>
     * 
     * @param engineName the engine name to check
     * @param rootObjects the root objects under the {@code configuration} node to search for an affinity
     * @throws IllegalArgumentException if the {@code engineName} argument is {@code null}
     * @return {@code true} if and only if this service configuration has an explicit service configuration affinity
     * for the specified engine name -OR- it has no explicit affinities and the specified engine name is included
     * as a default service affinity (or there are no default affinities), {@code false} in all other cases
     */
    boolean hasAffinityWith(String engineName, String... rootObjects) {
        assertNotNull("engineName", engineName);

        String matchingAffinityPath = null;
        // Only the first root object that has an affinity list is used; lists under later root
        // objects are ignored even if they would match. With no root objects given, the defaults
        // decide.
        for (String rootObject : rootObjects) {
            String affinityPath = appendToPath(ENVELOPE_CONFIG_KEY, rootObject, ENGINE_AFFINITY_KEY);
            if (this.config.hasPath(affinityPath)) {
                matchingAffinityPath = affinityPath;
                break;
            }
        }
        
        if (matchingAffinityPath != null) {
            // getStringList throws ConfigException if the value is not a list of strings.
            for (String associatedWithEngine : this.config.getStringList(matchingAffinityPath)) {
                // Pattern.matches requires the regex to match the whole engine name. "Engine.*"
                // matches "Engine1", but "BE1" does not match "BE12". An invalid regex throws
                // PatternSyntaxException.
                if (Pattern.matches(associatedWithEngine, engineName)) {
                    return true;
                }
            }
            // An explicit but empty associatedWithEngines list matches no engine; it does not fall
            // back to the defaults.
            return false;
        }
        else if (this.defaultAssociatedEngineNames.size() == 0) {
            // No explicit affinity and no default names means every engine matches. This is always
            // the case for the first three constructors, which never fill the default set.
            return true;
        }
        // Default names are compared by exact equality, not as regular expressions.
        return this.defaultAssociatedEngineNames.contains(engineName);
    }

    /**
     * The first root object whose "configuration.<rootObject>" path exists wins. Null is returned
     * when none exists, including when no root objects are given.
     */
    static Config getConfigContent(Config config, String... rootObjects) {
        assertNotNull("config", config);

        for (String rootObject : rootObjects) {
            String contentPath = appendToPath(ENVELOPE_CONFIG_KEY, rootObject);

            if (config.hasPath(contentPath)) {
                return config.getConfig(contentPath);
            }
        }
        return null;
    }

    /**
     * Returns the App Config version (per the information in the "{@code version}" key) or
     * {@code null} if there is no such entry.
     *
     * @param config the {@link Config} object to query
     * 
     * @return the App Config version, if present in the "{@code version}" key, otherwise {@code null}
     * @throws IllegalArgumentException if the {@code config} argument is {@code null}
     */
    static String getConfigVersion(Config config) {
        assertNotNull("config", config);

        // A value that is an object or a list makes getString throw ConfigException rather than
        // return null.
        if (config.hasPath(ENVELOPE_VERSION_KEY)) {
            return config.getString(ENVELOPE_VERSION_KEY);
        }
        return null;
    }

    /**
     * Returns the App Config type (per the information in the "{@code type}" key) or {@code null}
     * if there is no such entry.
     *
     * @param config the {@link Config} object to query
     * 
     * @return the App Config type, if present in the "{@code type}" key, otherwise {@code null}
     * @throws IllegalArgumentException if the {@code config} argument is {@code null}
     */
    static String getConfigType(Config config) {
        assertNotNull("config", config);

        if (config.hasPath(ENVELOPE_TYPE_KEY)) {
            return config.getString(ENVELOPE_TYPE_KEY);
        }
        return null;
    }

    /**
     * Returns the App Config name (per the information in the "{@code name}" key) or {@code null}
     * if there is no such entry.
     *
     * @param config the {@link Config} object to query
     * 
     * @return the App Config name, if present in the "{@code name}" key, otherwise {@code null}
     * @throws IllegalArgumentException if the {@code config} argument is {@code null}
     */
    static String getConfigName(Config config) {
        assertNotNull("config", config);

        if (config.hasPath(ENVELOPE_NAME_KEY)) {
            return config.getString(ENVELOPE_NAME_KEY);
        }
        return null;
    }
}
