package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A container for {@code NodeDeploy} content with metadata about its source of origin.
 */
class NodeDeployConfigInfo {

    /**
     * Predicate.
     *
     * @param configType the type name of the config object
     *
     * @return whether the type is a Node Deploy config type
     */
    static boolean isNodeDeployConfigType(String configType) {
        // The type must match the node config type name exactly.
        BasicUtils.assertNotNull("configType", configType);
        return configType.equals(CONFIG_TYPE_NODE_DEPLOY);
    }

    /**
     * Predicate.
     *
     * @param config the {link Config} instance
     *
     * @return whether the Config contains an object for {@code NodeDeploy}
     */
    static boolean containsNodeDeployObject(Config config) {
        BasicUtils.assertNotNull("config", config);
        // True when the config has a configuration.NodeDeploy object, whatever its declared type.
        return config.hasPath(NODE_DEPLOY_ROOT_PATH);
    }


    /**
     * Constructor.
     *
     * @param nodeDeployConfig a config object of type {@code NodeDeploy}
     * @param nodeName the name of the node being launched - this first check that there is a node of that name
     *                  defined in the {@code NodeDeploy} object.
     * @throws ValidationException if the node name does not appear in the config object
     */
    NodeDeployConfigInfo(ConfigInstanceInfo nodeDeployConfig, String nodeName) throws ValidationException {
        // nodeDeployConfig may be null. Then the node-name check is skipped, and every getter sees
        // an empty config.
        BasicUtils.assertNotNull("nodeName", nodeName);
        checkDeclaredNodeName(nodeDeployConfig, nodeName);
        this.nodeDeployConfig = nodeDeployConfig;
        this.nodeName = nodeName;
    }

    /**
     * Check the consistency of any references to definitions in the AppDefinition.
     *
     * @param appDefinitionInfo the referenced instance
     *
     * @throws ValidationException if there is a problem
     */
    void crossConfigValidate(AppDefinitionInfo appDefinitionInfo) throws ValidationException {
        BasicUtils.assertNotNull("appDefinitionInfo", appDefinitionInfo);
        String nodeType = getNodeType();
        // A node with no nodeType skips this check.
        if (nodeType != null && !appDefinitionInfo.isValidNodeType(nodeType)) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.NODE_DEPLOY_CONFIG_INFO_INVALID_TYPE, nodeType, nodeDeployConfig.getSourceDesc()));
        }
    }

    /**
     * Getter for the config object; it returns an empty config object if we did not receive a node deploy
     * config object.
     *
     * @return the config object | empty
     */
    Config getNodeDeployConfig() {
        // Substituting an empty config makes every hasPath below false, so getters return null or
        // empty instead of failing on null.
        return nodeDeployConfig == null ? EMPTY_CONFIG : nodeDeployConfig.getConfig();
    }

    /**
     * Getter for the node name.  The node deploy config object contains details of this node.
     *
     * @return the node name
     */
    String getNodeName() {
        return nodeName;
    }

    /**
     * Getter for the node type from the referenced node in the {@code NodeDeploy} object.  Note that this may return
     * a null value.
     *
     * @return the node type
     */
    String getNodeType() {
        // The path is nodes, then this node's name, then nodeType, under the NodeDeploy root.
        String nodeTypePath = ConfigUtils.appendToPath(NODES_PATH, nodeName, NODE_TYPE_KEY);
        if (getNodeDeployConfig().hasPath(nodeTypePath)) {
            return getNodeDeployConfig().getString(nodeTypePath);
        }

        return null;
    }

    /**
     * Get names for each engine declared as part of the node referenced in the {@code NodeDeploy} object..
     *
     * @return a set of names for each engine declared (in no particular order, as it would be from the keys of an
     *          unordered map)
     */
    Set<String> getEngineNamesForNode() {
        String path = ConfigUtils.appendToPath(NODES_PATH, nodeName, ENGINES_KEY);
        if (getNodeDeployConfig().hasPath(path)) {
            // The key set comes from a config object, so its order is not fixed.
            return getNodeDeployConfig().getObject(path).keySet();
        }
        return Collections.emptySet();
    }

    /**
     * Getter for the FragmentID for the given engine.
     *
     * @param engineName the name of the engine as referenced in the NodeDeploy object.
     *
     * @return the FragmentID or null if it is not defined in the node deploy config, or if engineName is unknown.
     */
    String getFragmentIDForEngine(String engineName) {
        BasicUtils.assertNotNull("engineName", engineName);
        String path = ConfigUtils.appendToPath(NODES_PATH, nodeName, ENGINES_KEY, engineName, FRAGMENT_ID_KEY);
        if (getNodeDeployConfig().hasPath(path)) {
            return getNodeDeployConfig().getString(path);
        }
        return null;
    }

    /**
     * Get a list of the embedded (i.e. hard-coded) Global Configuration blocks in the NodeDeploy object.
     * This will return an empty list if there are none.
     *
     * @param svars the Substitution Variables object
     * @param configFolder home/config folder.
     * @param bootstrap whether to allow bootstrap config objects
     * @return a list of {@link ConfigInstanceInfo}, each containing one embedded {@link Config} and the svars to use in it
     * @throws ConfigException for any config issue
     * @throws IOException for any IO issue
     * @throws ValidationException if the configuration is invalid in some way
     */
    List<ConfigInstanceInfo> getEmbeddedGlobalConfigs(Properties svars, Path configFolder, boolean bootstrap) throws ConfigException, IOException, ValidationException {
        List<ConfigInstanceInfo> configs = new ArrayList<>();

        // Each list entry is a separate HOCON string, parsed on its own. Errors in it are reported
        // against the NodeDeploy source.
        if (getNodeDeployConfig().hasPath(GLOBAL_CONFIG_PATH)) {

            // Parse those that are present as embedded HOCON
            for (String globalConfig : getNodeDeployConfig().getStringList(GLOBAL_CONFIG_PATH)) {
                // Global configs get no default engine names, unlike engine-specific ones.
                ConfigInstanceInfo configInstanceInfo = new ConfigInstanceInfo(globalConfig, svars, configFolder, nodeDeployConfig.getSourceDesc(), bootstrap, null);
                // Every embedded config is checked, so a NodeDeploy cannot be nested inside the
                // configuration of a NodeDeploy.
                checkRecursive(configInstanceInfo);
                configs.add(configInstanceInfo);
            }
        }
        return configs;
    }

    /**
     * Get a list of the embedded (i.e. hard-coded) Node-specific Configuration blocks in the NodeDeploy object.
     * This will return an empty list if there are none.
     *
     * @param svars the Substitution Variables object
     * @param configFolder home/config folder.
     * @param bootstrap whether to allow bootstrap config objects
     * @return a list of {@link ConfigInstanceInfo}, each containing one embedded {@link Config} and the svars to use in it
     * @throws ConfigException for any config issue
     * @throws IOException for any IO issue
     * @throws ValidationException if the configuration is invalid in some way
     */
    List<ConfigInstanceInfo> getEmbeddedNodeSpecificConfigs(Properties svars, Path configFolder, boolean bootstrap) throws ConfigException, IOException, ValidationException {
        List<ConfigInstanceInfo> configs = new ArrayList<>();

        String nodeSpecificConfigPath = ConfigUtils.appendToPath(NODES_PATH, nodeName, NODE_SPECIFIC_CONFIG_KEY);

        if (getNodeDeployConfig().hasPath(nodeSpecificConfigPath)) {

            // Node-specific blocks live under the node's own "configuration" key, not under the
            // root one.
            for (String nodeConfigStr : getNodeDeployConfig().getStringList(nodeSpecificConfigPath)) {
                ConfigInstanceInfo configInstanceInfo = new ConfigInstanceInfo(nodeConfigStr, svars, configFolder, nodeDeployConfig.getSourceDesc(), bootstrap, null);
                checkRecursive(configInstanceInfo);
                configs.add(configInstanceInfo);
            }
        }
        return configs;
    }

    /**
     * Get a list of the embedded (i.e. hard-coded) Engine-specific Configuration blocks in the NodeDeploy object.
     * This will return an empty list if there are none.
     *
     * @param svars the Substitution Variables object
     * @param configFolder home/config folder.
     * @param bootstrap whether to allow bootstrap config objects
     * @return a list of {@link ConfigInstanceInfo}, each containing one embedded {@link Config} and the svars to use in it
     * @throws ConfigException for any config issue
     * @throws IOException for any IO issue
     * @throws ValidationException if the configuration is invalid in some way
     */
    List<ConfigInstanceInfo> getEmbeddedEngineSpecificConfigs(Properties svars, Path configFolder, boolean bootstrap) throws ConfigException, IOException, ValidationException {
        List<ConfigInstanceInfo> configs = new ArrayList<>();

        for (String engineName : getEngineNamesForNode()) {
            String path = ConfigUtils.appendToPath(NODES_PATH, nodeName, ENGINES_KEY, engineName, NODE_SPECIFIC_CONFIG_KEY);
            if (getNodeDeployConfig().hasPath(path)) {

                // Parse those that are present as embedded HOCON
                for (String engineSpecificConfig : getNodeDeployConfig().getStringList(path)) {
                    // support for config entries omiting engineName
                    // pass default engineName if not provided explicitly
                    Set<String> defaultEngineNames = new HashSet<>();
                    defaultEngineNames.add(engineName);
                    ConfigInstanceInfo configInstanceInfo = new ConfigInstanceInfo(engineSpecificConfig, svars, configFolder, nodeDeployConfig.getSourceDesc(), bootstrap, defaultEngineNames);
                    checkRecursive(configInstanceInfo);
                    configs.add(configInstanceInfo);
                }
            }

        }
        return configs;
    }

    /**
     * Verify that the given object is not a {@code NodeDeploy} object containing another {@code NodeDeploy} object.
     *
     * @param configInstanceInfo the object
     * @throws ValidationException if it is a recursive {@code NodeDeploy}
     */
    private static void checkRecursive(ConfigInstanceInfo configInstanceInfo) throws ValidationException {
        // Both conditions are needed: the declared type is NodeDeploy, and the body also carries a
        // NodeDeploy object.
        if (isNodeDeployConfigType(configInstanceInfo.getType()) && containsNodeDeployObject(configInstanceInfo.getConfig())) {
            throw new ValidationException(NodeInstallMessageBundle.NODE_DEPLOY_CONFIG_INFO_NESTING_ERROR);
        }
    }

    /**
     * Verify that the given node name exists in the config.
     *
     * @param nodeDeployConfig config instance of a {@code NodeDeploy} object
     * @param nodeName the node name to find
     * @throws ValidationException if there is no such node
     */
    private static void checkDeclaredNodeName(ConfigInstanceInfo nodeDeployConfig, String nodeName) throws ValidationException {
        // Without a NodeDeploy config there are no declared nodes to check against, so any name is
        // accepted.
        if (nodeDeployConfig == null) {
            return;
        }

        boolean foundNode = false;
        StringBuilder sb = new StringBuilder();
        // predictableOrder keeps the list of node names in the error message stable from run to
        // run. The nodes object must be present.
        for (Map.Entry<String, ConfigValue> ent : BasicUtils.predictableOrder(nodeDeployConfig.getConfig().getObject(NODES_PATH)).entrySet()) {
            String haveNodeName = ent.getKey();
            // The loop does not stop at a match, because the full list of names is built for the
            // message.
            if (haveNodeName.equals(nodeName)) {
                foundNode = true;
            }
            // Builds text like "a", "b", with a trailing ", " that is trimmed below to "a", "b".
            sb.append('"');
            sb.append(haveNodeName);
            sb.append("\", ");
        }
        // At least one node is expected, because the trim below removes two characters.
        assert sb.length() > 0;

        // Remove the last ", "
        sb.setLength(sb.length() - 2);

        if (!foundNode) {
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.NODE_DEPLOY_CONFIG_INFO_UNKNOWN_NODE, nodeName, sb, nodeDeployConfig.getSourceDesc()));
        }

    }

    private static final String CONFIG_TYPE_NODE_DEPLOY = "com.tibco.ep.dtm.configuration.node";
    private static final String CONFIGURATION_KEY = "configuration";

    private static final Config EMPTY_CONFIG = ConfigFactory.empty();
    private static final String ENGINES_KEY = "engines";
    private static final String FRAGMENT_ID_KEY = "fragmentIdentifier";

    private static final String NODE_DEPLOY_CLASS_NAME = "NodeDeploy";
    private static final String NODE_DEPLOY_ROOT_PATH = ConfigUtils.appendToPath(CONFIGURATION_KEY, NODE_DEPLOY_CLASS_NAME);
    private static final String GLOBAL_CONFIG_PATH = ConfigUtils.appendToPath(NODE_DEPLOY_ROOT_PATH, "globalConfiguration");
    /**
     * This has the same text as CONFIGURATION_KEY, but it is looked up relative to a node or
     * engine, not the document root.
     */
    private static final String NODE_SPECIFIC_CONFIG_KEY = "configuration";
    private static final String NODE_TYPE_KEY = "nodeType";
    private static final String NODES_KEY = "nodes";
    private static final String NODES_PATH = ConfigUtils.appendToPath(NODE_DEPLOY_ROOT_PATH, NODES_KEY);

    /**
     * The config block; can be null.
     */
    private final ConfigInstanceInfo nodeDeployConfig;

    /**
     * The name of the node; this is set on construction.
     */
    private final String nodeName;
}
