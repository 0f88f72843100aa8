package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Manages the creation of an application file system and the scope of the
 * various sub-managers. This approach is required to enable proper capture of
 * the failure points.
 *
 */
class AppFileSystemCreator {

	/** Application file system parameters */
	private final AppFileSystemParams appFileSystemParams;

	/**
	 * Constructor
	 *
	 * @param appFileSystemParams
	 *            Application file system parameters
	 */
	AppFileSystemCreator(AppFileSystemParams appFileSystemParams) {
		BasicUtils.assertNotNull("appFileSystemParams", appFileSystemParams);
		this.appFileSystemParams = appFileSystemParams;
	}

	/**
	 * Creates the application file system
	 *
	 * @return The resulting application file system state
	 * @throws IOException
	 *             IO error
	 * @throws ConfigException
	 *             Config syntax error
	 * @throws ValidationException
	 *             Invalid config object or config objects
	 */
	AppFileSystemState create() throws IOException, ConfigException, ValidationException {
		// 1. Create AppArchiveManager object and load app archive configuration objects
		AppArchiveManager appArchiveManager = new AppArchiveManager(appFileSystemParams);
		// Steps 1 to 5 only read and validate input; failures there propagate without any cleanup.
		AppArchiveInfo appArchiveInfo = appArchiveManager.initAndLoadConfigs();

		// 2. Create DeployManager object and load bootstrap node deployment configuration objects
		DeployManager deployManager = new DeployManager(appFileSystemParams);
		DeployInfo deployInfo = deployManager.initAndLoadConfigs();

		// 3. Create ConfigManager object and load configuration objects
		ConfigManager configManager = new ConfigManager(appFileSystemParams);
		// Needs the deploy manager's state path, so the deploy manager must exist first.
		ConfigManager.LoadResult loadResult = configManager.loadConfigsFromAppArchiveAndNodeDeploy(appArchiveInfo,
				deployInfo, deployManager.getStatePath());

		// 4. Create FragmentManager object and load fragment-specific information
		FragmentManager fragmentManager = new FragmentManager(appFileSystemParams, appArchiveInfo,
				loadResult.getAppDefinitionInfo(), loadResult.getNodeDeployConfigInfo());
		Map<String, FragmentInfo> fragmentInfoMap = fragmentManager.init();

		// 5. Create EngineCreator object and validate engine names
		EngineCreator engineCreator = new EngineCreator(appFileSystemParams, loadResult.getNodeDeployConfigInfo());
		Map<String, EngineInfo> engineInfoMap = engineCreator.init(fragmentInfoMap);

		// 6. Prepare for app file system creation
		appArchiveManager.prepare();
		deployManager.prepare();
		fragmentManager.prepare();
		engineCreator.prepare();
		configManager.prepare();

		// Order matters: fragment configs must be loaded before they are merged, and the merged
		// list feeds the engine configuration files.
		try {
			// 7. Unpack the contents of the application archive
			appArchiveManager.unpack();

			// 8. Create the node deployment config folder
			deployManager.createDeployFolder();

			// 9. Load fragment configs and unpack the fragments
			fragmentManager.loadConfigsAndUnpack(engineInfoMap);

			// 10. Merge all fragment configs and write them
			List<ConfigInstanceInfo> configInstanceInfoList = configManager.mergeFragmentConfigsAndWrite(fragmentInfoMap);

			// 11. Create the engine folder contents
			engineCreator.create();

			// 12. Create engine configuration files and populate the engine folders
			new EngineConfigCreator(configInstanceInfoList, engineInfoMap, loadResult.getAppDefinitionInfo(), engineCreator.getStatePath()).create();

			// 13. Create the result of app archive setup
			AppFileSystemState.EngineDesc[] engineDescs = new AppFileSystemState.EngineDesc[engineInfoMap.size()];
			// Engine descriptors follow the iteration order of engineInfoMap.
			int n = 0;
			for (Map.Entry<String, EngineInfo> ent : engineInfoMap.entrySet()) {
				engineDescs[n++] = new AppFileSystemState.EngineDesc(ent.getKey(), ent.getValue().getFragmentInfo().getID(), ent.getValue().getFragmentInfo().getType());
			}
			// Without an application definition these read an empty config.
			return new AppFileSystemState(ConfigInstanceInfo.getConfigName(loadResult.getAppDefinitionInfo().getAppDefinition()),
					ConfigInstanceInfo.getConfigVersion(loadResult.getAppDefinitionInfo().getAppDefinition()),
					loadResult.getAppDefinitionInfo().getAppDescription(), engineDescs);
		} catch (IOException | ConfigException | ValidationException e) {
			// Clean up all file systems
			appArchiveManager.failCleanup();
			// Every manager is cleaned up, including those whose step was never reached. The app
			// archive manager may already have cleaned up inside unpack, so a repeated call must
			// be tolerated. Runtime exceptions skip this cleanup.
			deployManager.failCleanup();
			fragmentManager.failCleanup();
			engineCreator.failCleanup();
			configManager.failCleanup();
			throw e;
		}
	}
}
