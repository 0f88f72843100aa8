package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.nio.file.Path;

/*
 * Class which holds information about an ep engine.
 */
class EngineInfo {

	/**
	 * Instances are immutable. EngineCreator sets the instance folder to the engine name resolved
	 * under the engines folder.
	 */
	private final String name;
	private final Path instanceFolder;
	private final FragmentInfo fragmentInfo;


	/**
	 * Constructor
	 *
	 * @param name           - name of engine
	 * @param fragmentInfo   - the fragment that the engine will run - may not be null
	 * @param instanceFolder - folder in node that represents the state of this engine
	 */
	EngineInfo(String name, FragmentInfo fragmentInfo, Path instanceFolder) {
		BasicUtils.assertNotNull("name", name);
		BasicUtils.assertNotNull("fragmentInfo", fragmentInfo);
		BasicUtils.assertNotNull("instanceFolder", instanceFolder);

		this.name = name;
		this.fragmentInfo = fragmentInfo;
		this.instanceFolder = instanceFolder;
	}

	/**
	 * @return the engine name
	 */
	String getName() {
		return name;
	}

	/**
	 * @return the fragment to run
	 */
	FragmentInfo getFragmentInfo() {
		return fragmentInfo;
	}

	/**
	 * @return the folder of the engine instance in the node
	 */
	Path getInstanceFolder() {
		return instanceFolder;
	}
}
