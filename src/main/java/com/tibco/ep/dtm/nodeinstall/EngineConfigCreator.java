/*
 * Builds per-engine output for a node. For each application engine it selects the
 * engine-config-type configs that have affinity with that engine, hands them to
 * BootstrapJavaEngineConfigCreator, and writes a default affinity list naming the configs the
 * engine owns. The system administration engine gets only an affinity list, and only when its
 * instance folder exists under the sibling system engines folder. Every step shares the config
 * list given to the constructor; appDefinitionInfo is passed through without a null check.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.DefaultEngineAffinityInfo;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EngineConfigCreator {

	private static final String SYSTEM_ADMINISTRATION_ENGINE_NAME = "System_administration";

	protected static Logger DEBUG_LOGGER = LoggerFactory.getLogger(EngineConfigCreator.class);

    private final List<ConfigInstanceInfo> configInstanceInfoList;
    private final Map<String, EngineInfo> engineInfoMap;
    private final AppDefinitionInfo appDefinitionInfo;
    private final Path enginesFolder;

    EngineConfigCreator(List<ConfigInstanceInfo> configInstanceInfoList,
                        Map<String, EngineInfo> engineInfoMap,
                        AppDefinitionInfo appDefinitionInfo, Path enginesFolder) {
        BasicUtils.assertNotNull("configInstanceInfoList", configInstanceInfoList);
        BasicUtils.assertNotNull("engineInfoMap", engineInfoMap);
        BasicUtils.assertNotNull("enginesFolder", enginesFolder);
        this.configInstanceInfoList = configInstanceInfoList;
        this.engineInfoMap = engineInfoMap;
        this.appDefinitionInfo = appDefinitionInfo;
        this.enginesFolder = enginesFolder;
    }

    void create() throws IOException, ConfigException, ValidationException {
    	// The admin engine's affinity list is written before any application engine is processed.
    	createDefaultAffinityForAdminEngine();
    	DEBUG_LOGGER.trace("creating KDS files and default affinity configuration for all engines");
        for (EngineInfo engineInfo : engineInfoMap.values()) {
            List<Config> engineConfigs = getEngineConfigs(engineInfo, configInstanceInfoList);
            new BootstrapJavaEngineConfigCreator(engineInfo, engineConfigs, appDefinitionInfo).create();
            createDefaultAffinityForEngine(engineInfo.getName(), engineInfo.getInstanceFolder());
        }
    	DEBUG_LOGGER.trace("created KDS files and default affinity configuration for all engines");
    }

    private List<Config> getEngineConfigs(EngineInfo engineInfo,
                                          List<ConfigInstanceInfo> configInstanceInfoList)
            throws ValidationException {
        // Keyed by name.type: a config named cfg of type T maps to key cfg.T. A later config with
        // the same name and type but another version replaces the content while keeping the first
        // one's position.
        LinkedHashMap<String, Config> configs = new LinkedHashMap<>();
        for (ConfigInstanceInfo configInstanceInfo : configInstanceInfoList) {
            if (FragmentInfo.isConfigTypeForEngineConfig(configInstanceInfo.getType()) &&
                    configInstanceInfo.hasAffinityWith(engineInfo.getName(), FragmentInfo.getEngineConfigRootObjects())) {
                Config content = ConfigInstanceInfo.getConfigContent(configInstanceInfo.getConfig(),
                        FragmentInfo.getEngineConfigRootObjects());
                // A config whose content lookup for the engine root objects returns null adds no
                // source.
                if (content != null) {
                    configs.put(
                            String.format("%s.%s", configInstanceInfo.getName(), configInstanceInfo.getType()),
                            content);
                }
            }
        }
        // An engine with no matching configs still gets one source, a single empty Config, which
        // the log describes as the source for its KDS file.
        if (configs.size() == 0) {
        	DEBUG_LOGGER.trace("found no configs for engine {}, using single empty configuration as source for KDS file",
                    engineInfo.getName());
            return Arrays.asList(ConfigFactory.empty());
        }
        DEBUG_LOGGER.trace("found {} config(s) for engine {}, using as sources for KDS file",
                configs.size(), engineInfo.getName());
        return new ArrayList<>(configs.values());
    }

    private void createDefaultAffinityForAdminEngine() throws IOException, ValidationException {
		// Derives the system engines folder by text replacement; for example,
		// /n/application/engines becomes /n/system/engines. String.replace changes every
		// occurrence in the whole path string.
		Path systemEnginesFolder = Paths.get(this.enginesFolder.toString().replace("application","system"));
		Path engineInstanceFolder = systemEnginesFolder.resolve(SYSTEM_ADMINISTRATION_ENGINE_NAME);
		// A node without that engine folder gets no admin affinity list.
		if (Files.exists(engineInstanceFolder)) {
			createDefaultAffinityForEngine(SYSTEM_ADMINISTRATION_ENGINE_NAME, engineInstanceFolder);		
		}
	}

	private void createDefaultAffinityForEngine(String engineName, Path engineInstanceFolder) throws IOException, ValidationException {
		DefaultEngineAffinityInfo affinityInfo = new DefaultEngineAffinityInfo(engineInstanceFolder);
		DEBUG_LOGGER.trace("adding default affinity info for configurations associated with {}", engineName);
		for (ConfigInstanceInfo configInstanceInfo : configInstanceInfoList) {
			// A config with no default associated engine names lands in every engine's list,
			// because this method runs once for each engine. A config with names goes only to the
			// engines it names.
			if (configInstanceInfo.getDefaultAssociatedEngineNames().size() == 0) {
				affinityInfo.addConfig(configInstanceInfo.getName(), configInstanceInfo.getType(), configInstanceInfo.getVersion());
				DEBUG_LOGGER.trace("{} has no explicit affinity info but is owned by engine {}, adding to its affinity list", configInstanceInfo, engineName);
			}
			else if (configInstanceInfo.getDefaultAssociatedEngineNames().contains(engineName)) {
				affinityInfo.addConfig(configInstanceInfo.getName(), configInstanceInfo.getType(), configInstanceInfo.getVersion());
				DEBUG_LOGGER.trace("{} has explicit affinity with engine {}, adding to affinity list", configInstanceInfo, engineName);
			}
		}
		// Written once per engine after the whole list is scanned, to the file path that
		// DefaultEngineAffinityInfo reports for this instance folder.
		affinityInfo.write();
		DEBUG_LOGGER.trace("wrote engine {} affinity list configuration to {}", engineName, affinityInfo.getFilePath());
	}

}
