/*
 * Gathers configurations from the app archive, the node deploy file and the fragment archives into
 * one keyed, ordered set, and rejects duplicates and conflicting definitions. It then writes each
 * config out and records install and start entries in an order file under the app install path.
 * loadConfigsFromAppArchiveAndNodeDeploy must run first: it fills the shared
 * appArchiveAndNodeDeployConfigInfoMap, which mergeFragmentConfigsAndWrite and LoadResult read
 * later. prepare refuses to proceed when the order file already exists, and failCleanup deletes
 * it. Duplicate detection in every step goes through addToMap and the name/type/version ConfigKey.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Process appArchive and nodeDeployFile and appender the list of configs into one
 * The order of configInstanceInfoList should be global configs, node specific configs, engine specific configs.
 * The transaction rollback logic should be handled by itself.
 */
class ConfigManager extends BaseManager {
    /**
     * Filled only by loadConfigsFromAppArchiveAndNodeDeploy. The linked map keeps insertion order:
     * archive configs, then node deploy file configs, then embedded global, node specific and
     * engine specific configs.
     */
    private final Map<ConfigKey, ConfigInstanceInfo> appArchiveAndNodeDeployConfigInfoMap = new LinkedHashMap<>();
    private static final String ORDER_FILE_NAME = "order.txt";
    ConfigManager(AppFileSystemParams appFileSystemParams){
        // The state path is the order file under the app install path, for example
        // <install>/order.txt; null params give a null state path instead of failing here.
        super(appFileSystemParams, appFileSystemParams==null ?
                null : appFileSystemParams.getAppInstallPath().resolve(ORDER_FILE_NAME));
    }

    /**
     * Returns the app definition and node deploy config found among the archive and deploy
     * configs, after adding the embedded configs and cross validating the two. The merged config
     * list itself stays in the shared map and is exposed through LoadResult.
     */
    LoadResult loadConfigsFromAppArchiveAndNodeDeploy(AppArchiveInfo appArchiveInfo,
                                                      DeployInfo deployInfo,
                                                      Path defaultConfigFolder)
            throws ConfigException, IOException, ValidationException {
        BasicUtils.assertNotNull("appArchiveInfo", appArchiveInfo);
        BasicUtils.assertNotNull("deployInfo", deployInfo);
        BasicUtils.assertNotNull("defaultConfigFolder", defaultConfigFolder);
        getLogger().trace("loading configs from app archive and node deploy lists");

        // Archive configs are added before deploy configs; a config with the same name, type and
        // version in both lists throws a duplicate ValidationException.
        for (ConfigInstanceInfo configInstanceInfo : appArchiveInfo.getConfigInstanceInfoList()) {
            addToMap(appArchiveAndNodeDeployConfigInfoMap, configInstanceInfo);
        }
        for (ConfigInstanceInfo configInstanceInfo : deployInfo.getConfigInstanceInfoList()) {
            addToMap(appArchiveAndNodeDeployConfigInfoMap, configInstanceInfo);
        }

        List<NodeDeployConfigInfo> allNodeDeployConfigInfos = new ArrayList<>();

        ConfigInstanceInfo nodeDeployConfig = null;
        NodeDeployConfigInfo nodeDeployConfigInfo = null;
        for (ConfigInstanceInfo configInstanceInfo : appArchiveAndNodeDeployConfigInfoMap.values()) {
            // Several node deploy configs are accepted only when they share a name, for example
            // two versions; a different name throws. Every match is kept for the embedded-config
            // passes, while nodeDeployConfigInfo ends up wrapping the last match in map order.
            if (NodeDeployConfigInfo.isNodeDeployConfigType(configInstanceInfo.getType()) &&
                    NodeDeployConfigInfo.containsNodeDeployObject(configInstanceInfo.getConfig())) {
                if (nodeDeployConfig != null && !nodeDeployConfig.getName().equals(configInstanceInfo.getName())) {
                    throw new ValidationException(MessageFormat.format(
                            NodeInstallMessageBundle.CONFIG_MANAGER_NODE_DEPLOY_CONFIG_EXISTS,
                            nodeDeployConfig.getName(), nodeDeployConfig.getType(), nodeDeployConfig.getVersion(),
                            nodeDeployConfig.getSourceDesc(),
                            configInstanceInfo.getName(), configInstanceInfo.getType(), configInstanceInfo.getVersion(),
                            configInstanceInfo.getSourceDesc()));
                }
                nodeDeployConfig = configInstanceInfo;
                nodeDeployConfigInfo = new NodeDeployConfigInfo(nodeDeployConfig, getAppFileSystemParams().getNodeName());
                allNodeDeployConfigInfos.add(nodeDeployConfigInfo);
            }
        }
        // Without a node deploy config, a wrapper around null is still built, so cross validation
        // and LoadResult always get a non-null NodeDeployConfigInfo.
        if (nodeDeployConfig == null) { // no node deploy config passed in
            nodeDeployConfigInfo = new NodeDeployConfigInfo(null, getAppFileSystemParams().getNodeName());
        }

        // Substitution variables start from the node's default properties, then take the svars
        // file and the explicit svars. The same set is used for all three embedded passes.
        Properties svars = ConfigInstanceInfo.loadSvars(BasicUtils.getDefaultProperties(getAppFileSystemParams().getNodeName()),
                getAppFileSystemParams().getSvarsFile(), getAppFileSystemParams().getSvars());
        // add global configs embedded in node deploy config
        for (NodeDeployConfigInfo aNodeDeployConfigInfo : allNodeDeployConfigInfos) {
            // There are three separate passes rather than one per node deploy config. This keeps
            // every embedded global config ahead of every node specific one, and those ahead of
            // the engine specific ones, in the linked map.
            for (ConfigInstanceInfo configInstanceInfo : aNodeDeployConfigInfo.getEmbeddedGlobalConfigs(svars, defaultConfigFolder,
                    getAppFileSystemParams().isBootstrap())) {
                addToMap(appArchiveAndNodeDeployConfigInfoMap, configInstanceInfo);
            }
        }
        // add node specific configs embedded in node deploy config
        for (NodeDeployConfigInfo aNodeDeployConfigInfo : allNodeDeployConfigInfos) {
            for (ConfigInstanceInfo configInstanceInfo : aNodeDeployConfigInfo.getEmbeddedNodeSpecificConfigs(svars, defaultConfigFolder,
                    getAppFileSystemParams().isBootstrap())) {
                addToMap(appArchiveAndNodeDeployConfigInfoMap, configInstanceInfo);
            }
        }
        // add engine specific configs embedded in node deploy config
        for (NodeDeployConfigInfo aNodeDeployConfigInfo : allNodeDeployConfigInfos) {
            for (ConfigInstanceInfo configInstanceInfo : aNodeDeployConfigInfo.getEmbeddedEngineSpecificConfigs(svars, defaultConfigFolder,
                    getAppFileSystemParams().isBootstrap())) {
                addToMap(appArchiveAndNodeDeployConfigInfoMap, configInstanceInfo);
            }
        }
        ConfigInstanceInfo appDefinition = null;
        // Scanned after the embedded configs are added, so an app definition embedded in the node
        // deploy config is found too. The same-name rule as for node deploy configs applies, and
        // the last match wins.
        for (ConfigInstanceInfo configInstanceInfo : appArchiveAndNodeDeployConfigInfoMap.values()) {
            if (AppDefinitionInfo.isAppConfigType(configInstanceInfo.getType()) &&
                    AppDefinitionInfo.containsAppDefinitionObject(configInstanceInfo.getConfig())) {
                if (appDefinition != null && !appDefinition.getName().equals(configInstanceInfo.getName())) {
                    throw new ValidationException(MessageFormat.format(
                            NodeInstallMessageBundle.CONFIG_MANAGER_APP_DEF_CONFIG_EXISTS,
                            appDefinition.getName(), appDefinition.getType(), appDefinition.getVersion(),
                            appDefinition.getSourceDesc(),
                            configInstanceInfo.getName(), configInstanceInfo.getType(), configInstanceInfo.getVersion(),
                            configInstanceInfo.getSourceDesc()));
                }
                appDefinition = configInstanceInfo;
            }
        }
        // appDefinition can still be null here when no config holds an app definition object.
        AppDefinitionInfo appDefinitionInfo = new AppDefinitionInfo(appDefinition);

        nodeDeployConfigInfo.crossConfigValidate(appDefinitionInfo);

        LoadResult result = new LoadResult(appDefinitionInfo, nodeDeployConfigInfo);
        getLogger().trace("loaded configs from app archive and node deploy lists, ordered list of configs is {}",
                result.getConfigInstanceInfoList());
        return result;
    }

    @Override
    void prepare() throws ValidationException {
        // A leftover order file from an earlier install stops this one instead of being
        // overwritten.
        if (Files.exists(getStatePath())) {
            throw new ValidationException(MessageFormat.format(
                    NodeInstallMessageBundle.CONFIG_MANAGER_ORDER_FILE_EXISTS, getStatePath()));
        }
    }

    /**
     * Combines fragment configs with the configs loaded earlier, sorts them into install and start
     * groups, writes every config plus the order file, and returns the list in the file's order.
     * If loadConfigsFromAppArchiveAndNodeDeploy has not run, the shared map is empty and only
     * fragment configs are used.
     */
    List<ConfigInstanceInfo> mergeFragmentConfigsAndWrite(Map<String, FragmentInfo> fragmentInfoMap)
            throws IOException, ValidationException {
        BasicUtils.assertNotNull("fragmentInfoMap", fragmentInfoMap);
        getLogger().trace("loading configs from fragment archives");
        Map<ConfigKey, ConfigInstanceInfo> appConfigInfoMap = new LinkedHashMap<>();
        // analyze configs in the fragment archives and add them to appConfigInfoMap
        Set<Path> seenConfigFiles = new HashSet<>();
        // for predictability order the fragments before processing
        for (FragmentInfo fragmentInfo : BasicUtils.predictableOrder(fragmentInfoMap).values()) {
            List<ConfigInstanceInfo> l = fragmentInfo.getConfigInstanceInfoList();
            // An empty list marks a dependent fragment whose configs are carried by the fragments
            // that depend on it, so the fragment is skipped.
            if (l.size() ==0) {
                getLogger().trace("configs from dependent fragment at {} will be contained in their depending fragments",
                        fragmentInfo.getSourceDesc());
                continue;
            }
            getLogger().trace("loading configs from top-level fragment at {}", fragmentInfo.getSourceDesc());
            for (ConfigInstanceInfo configInstanceInfo : fragmentInfo.getConfigInstanceInfoList()) {
                // Fragments may not carry app definitions or node deploy configs; either one
                // throws, naming its source.
                if (AppDefinitionInfo.isAppConfigType(configInstanceInfo.getType()) &&
                        AppDefinitionInfo.containsAppDefinitionObject(configInstanceInfo.getConfig())) {
                    throw new ValidationException(MessageFormat.format(
                            NodeInstallMessageBundle.CONFIG_MANAGER_APP_DEF_CONFIG_NOT_ALLOWED_IN_FRAGMENT_ARCHIVE,
                            configInstanceInfo.getSourceDesc()));
                }
                if (NodeDeployConfigInfo.isNodeDeployConfigType(configInstanceInfo.getType()) &&
                        NodeDeployConfigInfo.containsNodeDeployObject(configInstanceInfo.getConfig())) {
                    throw new ValidationException(MessageFormat.format(
                            NodeInstallMessageBundle.CONFIG_MANAGER_NODE_DEPLOY_CONFIG_NOT_ALLOWED_IN_FRAGMENT_ARCHIVE,
                            configInstanceInfo.getSourceDesc()));
                }
                // Deduplicates by target file. When two top-level fragments include the same
                // dependent config, the first in predictable order is kept and later copies are
                // only logged. Configs with different target files but the same key still throw in
                // addToMap.
                if (!seenConfigFiles.contains(configInstanceInfo.getTargetFile())) {
                    addToMap(appConfigInfoMap, configInstanceInfo);
                    seenConfigFiles.add(configInstanceInfo.getTargetFile());
                } else {
                    getLogger().trace("ignoring common dependent config at {}", configInstanceInfo.getSourceDesc());
                }
            }
        }
        getLogger().trace("loaded configs from fragment archives");
        getLogger().trace("adding configs from app archive and node deploy config");
        // App archive and node deploy configs go in after the fragment configs; one that shares
        // name, type and version with a fragment config throws.
        for (ConfigInstanceInfo configInstanceInfo : appArchiveAndNodeDeployConfigInfoMap.values()) {
            addToMap(appConfigInfoMap, configInstanceInfo);
        }

        List<ConfigInstanceInfo> allFragmentDefinitions = new ArrayList<>();
        List<ConfigInstanceInfo> allAppDefinitions = new ArrayList<>();
        List<ConfigInstanceInfo> allNodeDeployConfigs = new ArrayList<>();
        List<ConfigInstanceInfo> allSecurityConfigs = new ArrayList<>();
        // Pulls the special configs out of the map through the iterator, so removal is valid
        // during traversal. Fragment definitions are tested before app definitions, so an app-type
        // config holding a fragment definition object is grouped as a fragment definition.
        // Ordinary configs are all that remain in the map.
        for (Iterator<ConfigInstanceInfo> i = appConfigInfoMap.values().iterator(); i.hasNext(); ) {
            ConfigInstanceInfo configInstanceInfo = i.next();
            if (AppDefinitionInfo.isAppConfigType(configInstanceInfo.getType()) &&
                    AppDefinitionInfo.containsFragmentDefinitionObject(configInstanceInfo.getConfig())) {
                i.remove();
                allFragmentDefinitions.add(configInstanceInfo);
            } else if (AppDefinitionInfo.isAppConfigType(configInstanceInfo.getType()) &&
                    AppDefinitionInfo.containsAppDefinitionObject(configInstanceInfo.getConfig())) {
                i.remove();
                allAppDefinitions.add(configInstanceInfo);
            } else if (NodeDeployConfigInfo.isNodeDeployConfigType(configInstanceInfo.getType()) &&
                    NodeDeployConfigInfo.containsNodeDeployObject(configInstanceInfo.getConfig())) {
                i.remove();
                allNodeDeployConfigs.add(configInstanceInfo);
            } else if (SecurityConfigInfo.isSecurityConfigType(configInstanceInfo.getType())) {
                i.remove();
                allSecurityConfigs.add(configInstanceInfo);
            }
        }

        // configs mirrors the order file: install entries first, then start entries.
        List<ConfigInstanceInfo> configs = new ArrayList<>();
        List<ConfigInstanceInfo> installConfigs = new ArrayList<>();
        List<ConfigInstanceInfo> startConfigs = new ArrayList<>();

        // order of install is important - need to have all fragment definitions first then app definitions
        for (ConfigInstanceInfo securityDefinition : allSecurityConfigs) {
            // Security configs lead the install group, ahead of even the fragment definitions.
            configs.add(securityDefinition);
            installConfigs.add(securityDefinition);
        }
        for (ConfigInstanceInfo fragmentDefinition : allFragmentDefinitions) {
            configs.add(fragmentDefinition);
            installConfigs.add(fragmentDefinition);
        }
        for (ConfigInstanceInfo appDefinition : allAppDefinitions) {
            configs.add(appDefinition);
            installConfigs.add(appDefinition);
        }
        for (ConfigInstanceInfo nodeDeployConfig : allNodeDeployConfigs) {
            configs.add(nodeDeployConfig);
            installConfigs.add(nodeDeployConfig);
        }
        // Every remaining config becomes a start entry in map insertion order: fragment configs
        // first, then archive, deploy and embedded configs.
        configs.addAll(appConfigInfoMap.values());
        startConfigs.addAll(appConfigInfoMap.values());

        // all configs loaded without error, need to write them out
        try (BufferedWriter w = Files.newBufferedWriter(getStatePath(), Charset.forName("UTF-8"))) {
            // Each config is written before its order line, so a line appears only after its
            // config's write returned. A line reads install|<target file> or start|<target file>.
            for (ConfigInstanceInfo configInstanceInfo : installConfigs) {
                configInstanceInfo.write();
                w.write("install");
                w.write("|");
                w.write(configInstanceInfo.getTargetFile().toString());
                w.newLine();
            }
            for (ConfigInstanceInfo configInstanceInfo : startConfigs) {
                configInstanceInfo.write();
                w.write("start");
                w.write("|");
                w.write(configInstanceInfo.getTargetFile().toString());
                w.newLine();
            }
        } catch (IOException e) {
            // On an I/O failure only the order file is removed by failCleanup, and the original
            // exception is rethrown.
            failCleanup();
            throw e;
        }
        getLogger().trace("all configs loaded, final ordered list of configs is {}",
                configs);
        return configs;
    }

    @Override
    void failCleanup() throws IOException {
        // Removes the order file, if present, so that prepare passes on the next attempt.
        if (Files.exists(getStatePath())) FileUtils.removeAll(getStatePath());
    }

    /**
     * Keys by name, type and version. A second config with an existing key throws, naming the new
     * config and the source of the one already present, and the map is left unchanged.
     */
    private void addToMap(Map<ConfigKey, ConfigInstanceInfo> stateMap,
                          ConfigInstanceInfo newAppConfigInfo)
            throws ValidationException {
        ConfigKey cfk = new ConfigKey(newAppConfigInfo.getName(),
                newAppConfigInfo.getType(),
                newAppConfigInfo.getVersion());
        ConfigInstanceInfo exists = stateMap.get(cfk);
        if (exists != null) {
            throw new ValidationException(MessageFormat.format(
                    NodeInstallMessageBundle.CONFIG_MANAGER_DUPLICATE_CONFIG,
                    newAppConfigInfo, exists.getSourceDesc()));
        }
        getLogger().trace("adding {} to configuration list", newAppConfigInfo);
        stateMap.put(cfk, newAppConfigInfo);
    }

    /**
     * Value key for configs. All three fields must be non-null, because hashCode and equals call
     * methods on each of them.
     */
    static class ConfigKey {
        final String name;
        final String type;
        final String version;

        ConfigKey(String name, String type, String version) {
            this.name = name;
            this.type = type;
            this.version = version;
        }

        @Override
        public int hashCode() {
            // The XOR of the three field hashes agrees with equals, which compares the same three
            // fields.
            return name.hashCode() ^ type.hashCode() ^ version.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConfigKey)) return false;
            return name.equals(((ConfigKey) o).name) &&
                    type.equals(((ConfigKey) o).type) &&
                    version.equals(((ConfigKey) o).version);
        }
    }

    /**
     * Inner class: getConfigInstanceInfoList reads the enclosing manager's map at the time it is
     * called.
     */
    class LoadResult {
        private final AppDefinitionInfo appDefinitionInfo;
        private final NodeDeployConfigInfo nodeDeployConfigInfo;

        private LoadResult(AppDefinitionInfo appDefinitionInfo,
                           NodeDeployConfigInfo nodeDeployConfigInfo) {
            this.appDefinitionInfo = appDefinitionInfo;
            this.nodeDeployConfigInfo = nodeDeployConfigInfo;
        }

        AppDefinitionInfo getAppDefinitionInfo() {
            return appDefinitionInfo;
        }

        NodeDeployConfigInfo getNodeDeployConfigInfo() {
            return nodeDeployConfigInfo;
        }

        List<ConfigInstanceInfo> getConfigInstanceInfoList() {
            // A fresh copy is made on each call, so callers can change the list without touching
            // the manager's map.
            return new ArrayList<>(appArchiveAndNodeDeployConfigInfoMap.values());
        }
    }
}
