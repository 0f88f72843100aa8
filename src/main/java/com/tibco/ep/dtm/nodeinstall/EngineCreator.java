package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the logic required to determine the engine names and engine properties. Engines are taken from the node deploy
 * configuration, and a default engine is added for each remaining runnable fragment.
 */
public class EngineCreator extends BaseManager {

	/**
	 * Returns the engines subfolder for an app installation.
	 *
	 * @param appInstallPath - value must not be null
	 * @return path of engines folder
	 */
	public static Path getEnginesFolder(Path appInstallPath) {
		BasicUtils.assertNotNull("appInstallPath", appInstallPath);
		return appInstallPath.resolve(ENGINE_FOLDER_NAME);
	}

	private static final String DEFAULT_ENGINE_PREFIX = "default-engine-for-";
	private static final String ENGINE_FOLDER_NAME = "engines";

	private final NodeDeployConfigInfo nodeDeployConfigInfo;
	private final Map<String, EngineInfo> engineInfoMap = new HashMap<String, EngineInfo>();

	/**
	 * Constructor.
	 *
	 * @param appFileSystemParams  - the application file system parameters (if null, no engines folder is passed on)
	 * @param nodeDeployConfigInfo - value must not be null
	 */
	EngineCreator(AppFileSystemParams appFileSystemParams, NodeDeployConfigInfo nodeDeployConfigInfo) {
		// The state path is the "engines" folder under the install path, or null when there are no
		// file system params. getEnginesFolder rejects a null install path.
		super(appFileSystemParams, appFileSystemParams == null ? null : getEnginesFolder(appFileSystemParams.getAppInstallPath()));
		BasicUtils.assertNotNull("nodeDeployConfigInfo", nodeDeployConfigInfo);
		this.nodeDeployConfigInfo = nodeDeployConfigInfo;
	}

	@Override
	void prepare() throws ValidationException {
		// Refusing an existing engines folder means the folder create() makes is always new. It
		// also means failCleanup only ever deletes folders this install made.
		if (Files.exists(getStatePath())) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.ENGINE_CREATOR_ENGINES_FOLDER_EXISTS, getStatePath()));
		}
	}

	/**
	 * Initializes the engines for an application.
	 *
	 * @param fragmentInfoMap - mapping of fragment ids to their corresponding fragment info for this application - may not be null
	 * @return non null map, mapping engine names to their corresponding engine info
	 * @throws ValidationException if the node deploy configuration indicates that an engine should run a fragment that could not be found
	 *                             within the application, or that is not runnable by an engine
	 */
	Map<String, EngineInfo> init(Map<String, FragmentInfo> fragmentInfoMap) throws ValidationException {
		BasicUtils.assertNotNull("fragmentInfoMap", fragmentInfoMap);

		if (getAppFileSystemParams().getAppArchiveFile() == null) {
			// no application archive: there are no engines to initialize
			return engineInfoMap;
		}

		getLogger().trace("initializing engine state");

		// This copy only has entries removed from it. Lookups below still use the caller's map, so
		// several declared engines may run the same fragment.
		Map<String, FragmentInfo> foundFragments = new HashMap<String, FragmentInfo>(fragmentInfoMap);


		for (String engineName : nodeDeployConfigInfo.getEngineNamesForNode()) {
			String fragmentID = nodeDeployConfigInfo.getFragmentIDForEngine(engineName);
			FragmentInfo fragmentInfo = fragmentInfoMap.get(fragmentID);
			// An unknown fragment id, or a fragment not marked runnable, aborts init. No default
			// engines are added in that case.
			if (fragmentInfo == null || !fragmentInfo.isRunnableByEngine()) {
				throw new ValidationException(
						MessageFormat.format(NodeInstallMessageBundle.ENGINE_CREATOR_BAD_FRAGMENT_ID, getAppFileSystemParams().getNodeName(), engineName, fragmentID));
			}
			EngineInfo engineInfo = new EngineInfo(engineName, fragmentInfo, getStatePath().resolve(engineName));
			engineInfoMap.put(engineName, engineInfo);
			// Any fragment named by at least one declared engine gets no default engine.
			foundFragments.remove(fragmentInfo.getID());
			getLogger().trace("initialized state for engine {} running fragment {} as declared in node deploy configuration", engineName, fragmentInfo);
		}

		// for each fragment that wasn't mentioned in the ndc, we create an engine for it
		for (FragmentInfo fragmentInfo : foundFragments.values()) {
			if (fragmentInfo.isRunnableByEngine()) {
				// For example, fragment "app.core" gets the engine "default-engine-for-app.core".
				// If a declared engine already has that name, the declared engine is kept.
				String engineName = getDefaultEngineNameForFragmentID(fragmentInfo.getID());
				EngineInfo engineInfo = new EngineInfo(engineName, fragmentInfo, getStatePath().resolve(engineName));
				engineInfoMap.putIfAbsent(engineInfo.getName(), engineInfo);
				getLogger().trace("initialized state for default engine {} running fragment {}", engineName, fragmentInfo);
			}
		}

		getLogger().trace("initialized engine state");

		// This is the live map, not a copy. create() makes one folder per key it holds at that
		// time.
		return engineInfoMap;
	}

	private String getDefaultEngineNameForFragmentID(String fragmentID) {
		return DEFAULT_ENGINE_PREFIX + fragmentID;
	}

	/**
	 * Create the engines subfolder for an app installation.
	 *
	 * @throws IOException - if an I/O error occurs trying to create the folder
	 */
	void create() throws IOException {
		try {
			// This fails if the engines folder already exists or its parent is missing.
			Files.createDirectory(getStatePath());
			for (String engineName : engineInfoMap.keySet()) {
				Files.createDirectory(getStatePath().resolve(engineName));
			}
		} catch (IOException e) {
			// A partial engines folder is removed before the original error is rethrown. If the
			// cleanup itself throws, that exception replaces the original one.
			failCleanup();
			throw e;
		}
	}

	@Override
	void failCleanup() throws IOException {
		// remove engines folder and everything under it
		if (Files.exists(getStatePath())) {
			FileUtils.removeAll(getStatePath());
		}
	}
}
