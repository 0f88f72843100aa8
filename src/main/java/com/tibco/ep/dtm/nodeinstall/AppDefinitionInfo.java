package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the contents of an ApplicationDefinition or FragmentDefinition
 * object
 *
 */
class AppDefinitionInfo {

	private static final String APP_DEFINITION_CLASS_NAME = "ApplicationDefinition";
	private static final String APP_DEFINITION_ROOT_PATH = ConfigUtils.appendToPath(
		"configuration", APP_DEFINITION_CLASS_NAME);
	private static final String BUILD_TYPE_KEY = "buildType";
	private static final String CONFIG_TYPE_APP = "com.tibco.ep.dtm.configuration.application";
	private static final String DEFAULT_NODE_TYPE = "default";
	private static final String DESCRIPTION_KEY = "description";
	private static final Config EMPTY_CONFIG = ConfigFactory.empty();
	private static final String EXECUTION_KEY = "execution";
	private static final String FRAGMENT_DEFINITION_CLASS_NAME = "FragmentDefinition";
	private static final String FRAGMENT_DEFINITION_ROOT_PATH = ConfigUtils
			.appendToPath("configuration", FRAGMENT_DEFINITION_CLASS_NAME);
	private static final String FRAGMENTS_KEY = "fragments";
	private static final String NODE_TYPES_KEY = "nodeTypes";

	/**
	 * Determines whether the supplied config type is the config type used for
	 * application and fragment definition objects
	 *
	 * @param configType
	 *            The config type
	 * @return whether the supplied config type is the config type used for
	 *         application and fragment definition objects
	 */
	static boolean isAppConfigType(String configType) {
		BasicUtils.assertNotNull("configType", configType);
		return configType.equals(CONFIG_TYPE_APP);
	}

	/**
	 * Determines whether the supplied config object contains an
	 * ApplicationDefinition config section
	 *
	 * @param config
	 *            The config object to check.
	 * @return Whether the supplied config object contains an
	 *         ApplicationDefinition config section
	 */
	static boolean containsAppDefinitionObject(Config config) {
		BasicUtils.assertNotNull("config", config);
		return config.hasPath(APP_DEFINITION_ROOT_PATH);
	}

	/**
	 * Determines whether the supplied config object contains an
	 * FragmentDefinition config section
	 *
	 * @param config
	 *            The config object to check
	 * @return Whether the supplied config object contains a
	 *         FragmentDefinition config section
	 */
	static boolean containsFragmentDefinitionObject(Config config) {
		BasicUtils.assertNotNull("config", config);
		return config.hasPath(FRAGMENT_DEFINITION_ROOT_PATH);
	}

	/**
	 * An application or fragment definition object
	 */
	private final ConfigInstanceInfo appDefinition;

	/**
	 * Constructor
	 *
	 * @param appDefinition
	 *            An application or fragment definition config object
	 */
	AppDefinitionInfo(ConfigInstanceInfo appDefinition) {
		// A null definition is allowed; every lookup then reads an empty config and finds no
		// paths.
		this.appDefinition = appDefinition;
	}

	/**
	 * Get the supplied application definition
	 *
	 * @return The supplied application definition or an empty application definition
	 */
	Config getAppDefinition() {
		// Falling back to an empty config lets hasPath checks return false instead of failing on
		// null.
		return appDefinition == null ? EMPTY_CONFIG : appDefinition.getConfig();
	}

	/**
	 * Get application description item from the application definition
	 *
	 * @return Application description or null if application description is not present
	 */
	String getAppDescription() {
		String descPath = ConfigUtils.appendToPath(APP_DEFINITION_ROOT_PATH, DESCRIPTION_KEY);
		if (getAppDefinition().hasPath(descPath)) {
			// Absent gives null; present but not a string makes Typesafe Config throw.
			return getAppDefinition().getString(descPath);
		} else {
			return null;
		}
	}

	/**
	 * Get application build type
	 *
	 * @return Application build type
	 */
	String getBuildType() {
		String buildTypePath = ConfigUtils.appendToPath(APP_DEFINITION_ROOT_PATH, EXECUTION_KEY, BUILD_TYPE_KEY);
		if (getAppDefinition().hasPath(buildTypePath)) {
			return getAppDefinition().getString(buildTypePath);
		} else {
			return null;
		}
	}

	/**
	 * Return whether the supplied node type is one of the defined node types
	 * or the default
	 *
	 * @param nodeType
	 *            The supplied node type, which may be null
	 * @return Whether the supplied node type is a valid node type
	 */
	boolean isValidNodeType(String nodeType) {
		// It is possible that appDefinition is null if none of the fragments
		// have app definition objects; in that case, all of the node types are
		// invalid with the exception of the default node type
		return (nodeType == null || nodeType.equals(DEFAULT_NODE_TYPE)
				|| getAppDefinition().hasPath(getPathToNodeTypeSection(nodeType)));
	}

	/**
	 * Get the IDs of the allowable fragments in the specified node type
	 *
	 * @param nodeType
	 *            The node type
	 * @return Set of IDs of the allowable fragments in the specified node type,
	 *         or null if there are no restrictions
	 */
	Set<String> getAllowableFragmentIDs(String nodeType) {
		// Null means unrestricted; a fragments entry that is an empty list gives an empty set, not
		// null.
		if (appDefinition == null || nodeType == null || nodeType.equals(DEFAULT_NODE_TYPE)) {
			// No restrictions on the fragments
			return null;
		}

		String nodeTypePath = getPathToNodeTypeSection(nodeType);
		// Precondition: the node type has passed isValidNodeType. The assert runs only with
		// assertions enabled; otherwise a missing path makes getConfig throw.
		assert (appDefinition.getConfig().hasPath(nodeTypePath));
		Config nodeTypeConfig = appDefinition.getConfig().getConfig(nodeTypePath);

		if (nodeTypeConfig.hasPath(FRAGMENTS_KEY)) {
			// The HashSet drops duplicate IDs and the list order.
			return new HashSet<>(nodeTypeConfig.getStringList(FRAGMENTS_KEY));
		} else {
			return null;
		}
	}

	/**
	 * Returns a map whose keys are node type names and whose values are the
	 * allowable fragment IDs in the node type, or, if there are no restrictions
	 * on the allowable fragments, null
	 *
	 * @return A map whose keys are node types and whose values are the
	 *         allowable fragment IDs in the node type, or, if there are no
	 *         restrictions on the allowable fragments, null
	 */
	Map<String, Set<String>> getAllNodeTypeFragmentIDs() {
		// Returns an empty map, not null, when there is no definition or no nodeTypes section. A
		// node type without a fragments list, or one named "default", maps to null.
		Map<String, Set<String>> allNodeTypeFragmentIDs = new HashMap<>();
		String nodeTypePath = getPathToNodeTypeSection(null);
		if ((appDefinition != null) && (appDefinition.getConfig().hasPath(nodeTypePath))) {
			for (Map.Entry<String, ConfigValue> ent : appDefinition.getConfig().getObject(nodeTypePath).entrySet()) {
				allNodeTypeFragmentIDs.put(ent.getKey(), getAllowableFragmentIDs(ent.getKey()));
			}
		}
		return allNodeTypeFragmentIDs;
	}

	/**
	 * Get the path to the entry for the specified node type in the application
	 * definition
	 *
	 * @param nodeType
	 *            The node type or null for all node types
	 * @return The path
	 */
	private static String getPathToNodeTypeSection(String nodeType) {
		// Null yields the parent nodeTypes section itself, used to list all node types.
		if (nodeType != null) {
			return ConfigUtils.appendToPath(APP_DEFINITION_ROOT_PATH, EXECUTION_KEY, NODE_TYPES_KEY, nodeType);
		} else {
			return ConfigUtils.appendToPath(APP_DEFINITION_ROOT_PATH, EXECUTION_KEY, NODE_TYPES_KEY);
		}
	}
}
