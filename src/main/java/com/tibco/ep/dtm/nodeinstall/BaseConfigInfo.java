package com.tibco.ep.dtm.nodeinstall;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for information about all of the elements that can appear in configuration information.
 *
 */
abstract class BaseConfigInfo
{
	/**
	 * All config instances known by this piece of configuration.
	 */
	private final List<ConfigInstanceInfo> configInstanceInfoList = new ArrayList<>();

	/**
	 * Get a mutable list of all of the configuration instances.
	 *
	 * @return config instances if any or an empty list if this piece of configuration
	 *		does not have any instances.
	 */
	List<ConfigInstanceInfo> getConfigInstanceInfoList() { return configInstanceInfoList; }
}
