/*
 * Answers a bootstrap query by turning each property name given after -requestedproperties into a
 * configuration path, loading the application archive and node deploy file, and printing one "name
 * = value" line per requested name in request order. verifyArgument fills two parallel lists,
 * requestedProperties and requestedPaths, that resolve later reads by the same index. At run time
 * the "*" in a path is replaced with the node's type or name. The path is then looked up in the
 * application definition first and the node deploy configuration second, and a name found in
 * neither prints with an empty value. Values pass through quoteValue so the ", " between list
 * items stays unambiguous.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the bootstrap command: get typical bootstrap
 * properties from the application archive and the node deploy file.
 */
class BootstrapCommand extends AppCommand {

    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(BootstrapCommand.class);

    /*
     * Bootstrap properties
     */
    static final String ADMIN_HOST_PROP = "adminhost";
    static final String ADMIN_PORT_PROP = "adminport";
    static final String APP_DESC_PROP = "description";
    static final String APP_NAME_PROP = "applicationname";
    static final String APP_VERSION_PROP = "applicationversion";
    static final String BUILD_TYPE_PROP = "buildtype";
    static final String DISCOVERY_HOSTS_PROP = "discoveryhosts";
    static final String DISCOVERY_PORT_PROP = "discoveryport";
    static final String MEMORY_ALLOCATORS_PROP = "memoryallocators";
    static final String MEMORY_SIZE_PROP = "memorysize";
    static final String MEMORY_TYPE_PROP = "memorytype";
    static final String SECURE_PROFILE_PROP = "secureCommunicationProfileName";
    static final String WEB_ENABLED_PROP = "webenabled";
    static final String WEB_PORT_PROP = "webport";

    /**
     * Maps each accepted property name to its configuration path, and any name not listed here is
     * rejected during argument parsing. Paths built under nodeTypes.* or nodes.* carry one "*" for
     * resolveWildcards to fill in, while name and version are top-level paths with no wildcard.
     */
    private static Map<String,String> PROPERTY_MAP = new HashMap<>();
    static {
        PROPERTY_MAP.put(ADMIN_HOST_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.NodeDeploy.nodes.*",new String[] {"communication.administration.address"}));
        PROPERTY_MAP.put(ADMIN_PORT_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.NodeDeploy.nodes.*",new String[] {"communication.administration.transportPort"}));
        PROPERTY_MAP.put(APP_DESC_PROP,"configuration.ApplicationDefinition.description");
        PROPERTY_MAP.put(APP_NAME_PROP,"name");
        PROPERTY_MAP.put(APP_VERSION_PROP,"version");
        PROPERTY_MAP.put(BUILD_TYPE_PROP,"configuration.ApplicationDefinition.execution.buildType");
        PROPERTY_MAP.put(DISCOVERY_HOSTS_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.NodeDeploy.nodes.*",new String[] {"communication.discoveryRequestAddresses"}));
        PROPERTY_MAP.put(DISCOVERY_PORT_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.NodeDeploy.nodes.*",new String[] {"communication.discoveryPort"}));
        PROPERTY_MAP.put(MEMORY_ALLOCATORS_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.ApplicationDefinition.execution.nodeTypes.*",new String[] {"sharedMemory.memoryAllocators"}));
        PROPERTY_MAP.put(MEMORY_SIZE_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.ApplicationDefinition.execution.nodeTypes.*",new String[] {"sharedMemory.memorySizeBytes"}));
        PROPERTY_MAP.put(MEMORY_TYPE_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.ApplicationDefinition.execution.nodeTypes.*",new String[] {"sharedMemory.memoryType"}));
        PROPERTY_MAP.put(SECURE_PROFILE_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.NodeDeploy.nodes.*",new String[] {"communication.secureCommunicationProfileName"}));
        PROPERTY_MAP.put(WEB_ENABLED_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.NodeDeploy.nodes.*",new String[] {"communication.administration.webEnable"}));
        PROPERTY_MAP.put(WEB_PORT_PROP,ConfigUtils.appendToPathWithoutQuoting("configuration.NodeDeploy.nodes.*",new String[] {"communication.administration.webPort"}));
    }

    /**
     * Substituted into node-type paths when the loaded deploy info reports no node type.
     */
    private static final String DEFAULT_NODE_TYPE = "default";

    private static final String REQUESTED_PROPERTIES_ARG = "-requestedproperties";

    /**
     * This prefix and NODES_PATH must match the prefixes used in PROPERTY_MAP, or resolveWildcards
     * cannot recognise the path and throws.
     */
    private static final String NODE_TYPES_PATH = "configuration.ApplicationDefinition.execution.nodeTypes.*";

    private static final String NODES_PATH = "configuration.NodeDeploy.nodes.*";

    /**
     * Kept index-aligned with requestedPaths, so entry i of requestedPaths is the mapped path of
     * entry i here.
     */
    private final List<String> requestedProperties = new ArrayList<>();

    private final List<String> requestedPaths = new ArrayList<>();

    /**
     * protected constructor
     *
     * @param arguments
     *            command-line arguments
     */
    protected BootstrapCommand(String... arguments) {
        super(arguments);
    }

    @Override
    protected void verify() throws ValidationException {
        super.verify();
        // The check uses the size of requestedPaths, which counts only names that passed the
        // PROPERTY_MAP lookup in verifyArgument.
        verifyArgumentValueSizeNonZero(REQUESTED_PROPERTIES_ARG,requestedPaths.size());
    } // verify

    @Override
    protected int verifyArgument(int idx) throws ValidationException {
        // An index past the end is reported as an InternalErrorException, not as a
        // ValidationException about user input.
        if (idx >= getArguments().length) {
            throw new InternalErrorException(NodeInstallMessageBundle.BASE_COMMAND_INDEX_OUT_OF_RANGE);
        }
        final String arg = getArguments()[idx];
        if (arg.equals(REQUESTED_PROPERTIES_ARG)) {
            verifyArgumentValuePresent(getArguments(),idx);
            // verifyListArgument adds the flag's values to requestedProperties, and the index it
            // returns is handed back so parsing continues after the list.
            idx = verifyListArgument(getArguments(),idx,requestedProperties);
            // Only the names this flag added get paths, so a repeated flag keeps the lists aligned.
            for (String requestedProperty : requestedProperties.subList(requestedPaths.size(),requestedProperties.size())) {
                // An unknown name stops parsing with a ValidationException that names it; for
                // example "memsize" fails, while "memorysize" maps to the
                // sharedMemory.memorySizeBytes path under nodeTypes.*.
                final String requestedPath = PROPERTY_MAP.get(requestedProperty);
                if (requestedPath == null) {
                    throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BOOTSTRAP_COMMAND_INVALID_PROPERTY,
                                                                      requestedProperty));
                }
                requestedPaths.add(requestedPath);
            }
            return idx;
        } else {
            return super.verifyArgument(idx);
        }
    } // verifyArgument

    /**
     * get requested paths
     *
     * @return requested paths
     */
    List<String> getRequestedPaths() {
        // Returns the field itself, so any change a caller makes to the list is seen by resolve.
        return requestedPaths;
    } // getRequestedPaths

    /**
     * get requested properties
     *
     * @return requested properties
     */
    List<String> getRequestedProperties() {
        return requestedProperties;
    } // getRequestedProperties

    @Override
    protected void execute() throws ConfigException, ValidationException, IOException {
        DEBUG_LOGGER.debug("loading app archive at {} and node deploy at {} to provide bootstrap parameter values for {}",
                           getApplicationFile(),
                           getNodeDeployFile(),
                           requestedProperties);
        // load configuration
        final AppFileSystemParams appFileSystemParams = new AppFileSystemParams(null,
                                                                                getApplicationFile(),
                                                                                getNodeDeployFile(),
                                                                                getSubstitutionVariablesFile(),
                                                                                getSubstitutionVariables(),
                                                                                getNodeName(),
                                                                                true);
        final AppArchiveManager appArchiveManager = new AppArchiveManager(appFileSystemParams);
        final AppArchiveInfo appArchiveInfo = appArchiveManager.initAndLoadConfigs();
        final DeployManager deployManager = new DeployManager(appFileSystemParams);
        final DeployInfo deployInfo = deployManager.initAndLoadConfigs();
        final ConfigManager configManager = new ConfigManager(appFileSystemParams);
        // The archive and deploy infos are loaded before ConfigManager merges them, and the
        // LoadResult gives both configs plus the node name and type used for wildcard
        // substitution.
        final ConfigManager.LoadResult loadResult = configManager.loadConfigsFromAppArchiveAndNodeDeploy(appArchiveInfo,
                                                                                                         deployInfo,
                                                                                                         deployManager.getStatePath());
        final List<String> answers = resolve(loadResult);
        // write the results
        DEBUG_LOGGER.debug("resolved requested bootstrap parameters as {}, writing them to the console",
                           answers);
        // Prints one line per requested property in command-line order, including the "name = "
        // lines for values that were not found.
        for (String answer : answers) {
            System.out.println(answer);
        }
    } // execute

    List<String> resolve(final ConfigManager.LoadResult loadResult) {
        final List<String> answers = new ArrayList<>(requestedPaths.size());
        for (int i = 0; i < requestedProperties.size(); ++i) {
            final String requestedProperty = requestedProperties.get(i);
            final String requestedPath = requestedPaths.get(i);
            // Wildcards are resolved per request because node-type paths and node paths take
            // different substitutions.
            final String resolvedPath = resolveWildcards(loadResult.getNodeDeployConfigInfo().getNodeType(),
                                                         loadResult.getNodeDeployConfigInfo().getNodeName(),
                                                         requestedPath);
            String answer;
            // The application definition is tried first, so a path present in both configs takes
            // its value from the application definition.
            if ((answer = resolve(loadResult.getAppDefinitionInfo().getAppDefinition(),
                                  requestedProperty,
                                  resolvedPath)) != null) {
                DEBUG_LOGGER.trace("requested parameter {} found in app definition at {} with value {}",
                                   requestedProperty,
                                   resolvedPath,
                                   answer);
                answers.add(answer);
            } else if ((answer = resolve(loadResult.getNodeDeployConfigInfo().getNodeDeployConfig(),
                                         requestedProperty,
                                         resolvedPath)) != null) {
                DEBUG_LOGGER.trace("requested parameter {} found in node deploy config at {} with value {}",
                                   requestedProperty,
                                   resolvedPath,
                                   answer);
                answers.add(answer);
            } else {
                DEBUG_LOGGER.trace("requested parameter {} value not found at {} in app definition or node deploy",
                                   requestedProperty,
                                   resolvedPath);
                // A value missing from both configs still yields a line, such as "webport = ",
                // which keeps the output count equal to the request count.
                answers.add(makeEmptyAnswer(requestedProperty));
            }
        }
        return answers;
    } // resolve

    /**
     * resolve path in config
     *
     * @param config
     *            config
     * @param requestedProperty
     *            requested property
     * @param requestedPath
     *            requested path
     * @return string answer, formatted for output ("property = value" where list
     *         values are comma-separated), or null if the path is not present
     */
    private String resolve(final Config config,final String requestedProperty,final String requestedPath) {
        // Returning null tells the caller to try the next configuration.
        if (!config.hasPath(requestedPath)) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(makeEmptyAnswer(requestedProperty));
        final ConfigValue cv = config.getValue(requestedPath);
        // A value that is an object cannot be printed as a bootstrap value, so it ends the command
        // with an InternalErrorException.
        checkValueType(cv,
                       requestedProperty,
                       requestedPath,
                       ConfigValueType.OBJECT);
        // List elements are joined with ", " and each element must be a scalar; for example,
        // discoveryhosts with the list [hostA, hostB] prints "discoveryhosts = hostA, hostB".
        if (cv.valueType().equals(ConfigValueType.LIST)) {
            boolean first = true;
            for (ConfigValue listVal : (ConfigList)cv) {
                checkValueType(listVal,
                               requestedProperty,
                               requestedPath,
                               ConfigValueType.OBJECT,
                               ConfigValueType.LIST);
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(quoteValue(listVal.unwrapped().toString()));
            }
        } else if (requestedProperty.equals(MEMORY_SIZE_PROP)) {
            // getBytes accepts either a number or a size string, and the result is given in whole
            // mebibytes by truncating division; for example 1500000 bytes / 1048576 gives 1, and
            // "2G" gives 2048.
            final long val = config.getBytes(requestedPath) / (1024 * 1024);
            sb.append(quoteValue(Long.toString(val)));
        } else {
            // The value is unwrapped and printed with toString, so booleans print as true or false
            // and numbers print in Java's string form.
            sb.append(quoteValue(cv.unwrapped().toString()));
        }
        return sb.toString();
    } // resolve

    /**
     * make empty answer property line
     *
     * @param requestedProperty
     *            requested property
     * @return empty answer property line
     */
    private String makeEmptyAnswer(final String requestedProperty) {
        return new StringBuilder().append(requestedProperty).append(" = ").toString();
    } // makeEmptyAnswer

    /**
     * resolve wildcards
     *
     * @param nodeType
     *            node type (or null)
     * @param nodeName
     *            node name
     * @param requestedPath
     *            requested path
     * @return configured path with wildcards resolved
     */
    String resolveWildcards(final String nodeType,final String nodeName,final String requestedPath) {
        // A path with no wildcard, such as "name" or "version", is used unchanged.
        if (!requestedPath.contains("*")) {
            return requestedPath;
        }
        // Everything after the first ".*." must be free of "*", so only a single wildcard is
        // accepted. For example, the memorytype path with a null node type becomes
        // "configuration.ApplicationDefinition.execution.nodeTypes.default.sharedMemory.memoryType".
        if (requestedPath.startsWith(NODE_TYPES_PATH + ".") &&
            !requestedPath.substring(requestedPath.indexOf(".*.") + 3).contains("*")) {
            // A node type containing a dot is quoted with quoteKey so the dot is not read as a
            // path separator.
            String maybeQuotedNodeType = nodeType == null ? DEFAULT_NODE_TYPE : (nodeType.indexOf('.') > -1 ?
                                                                                 BasicUtils.quoteKey(nodeType) :
                                                                                 nodeType);
            // replace swaps every "*", but the check above leaves exactly one.
            return requestedPath.replace("*",maybeQuotedNodeType);
        } else if (requestedPath.startsWith(NODES_PATH + ".") &&
                   !requestedPath.substring(requestedPath.indexOf(".*.") + 3).contains("*")) {
            // Dotted node names are quoted for the same reason; for example, a node named
            // "A.cluster" becomes a single quoted key.
            String maybeQuotedNodeName = nodeName.indexOf('.') > -1 ? BasicUtils.quoteKey(nodeName) : nodeName;
            return requestedPath.replace("*",maybeQuotedNodeName);
        } else {
            // Any other wildcard shape does not match either prefix, and it is reported as an
            // internal error.
            throw new InternalErrorException(MessageFormat.format(NodeInstallMessageBundle.BOOTSTRAP_COMMAND_INVALID_WILDCARD,
                                                                  requestedPath));

        }
    } // resolveWildcards

    /**
     * Escapes commas, backslashes, newlines, tabs and form feeds with a backslash so each answer
     * stays on one line and list separators stay distinct; for example "a,b\c" becomes "a\,b\\c".
     */
    private String quoteValue(final String input) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            final char c = input.charAt(i);
            if (c == ',') {
                sb.append("\\,");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c == '\f') {
                sb.append("\\f");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    } // quoteValue

    /**
     * check value type for values that are not allowed
     *
     * @param candidateValue
     *            candidate value
     * @param requestedProperty
     *            requested property
     * @param requestedPath
     *            requested path
     * @param disallowedValueTypes
     *            disallowed value types
     */
    void checkValueType(final ConfigValue candidateValue,
                        final String requestedProperty,
                        final String requestedPath,
                        final ConfigValueType... disallowedValueTypes) {
        // The first matching disallowed type throws, and the message includes the value's origin
        // description so the offending setting can be located.
        for (ConfigValueType disallowedValueType : disallowedValueTypes) {
            if (candidateValue.valueType().equals(disallowedValueType)) {
                throw new InternalErrorException(MessageFormat.format(NodeInstallMessageBundle.BOOTSTRAP_COMMAND_BAD_VALUE_TYPE,
                                                                      candidateValue.origin().description(),
                                                                      requestedProperty,
                                                                      requestedPath,
                                                                      disallowedValueType));
            }
        }
    } // checkValueType
}
