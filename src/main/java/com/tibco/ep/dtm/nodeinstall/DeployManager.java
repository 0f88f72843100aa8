/*
 * Loads the optional node deploy file into a DeployInfo and manages the deploy-configs folder
 * under the app install path, which is this manager's state path. prepare rejects an existing
 * folder, createDeployFolder creates it, and failCleanup removes it again.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Properties;

class DeployManager extends BaseManager {
    private static final String DEPLOY_CONFIG_FOLDER_NAME = "deploy-configs";
    private DeployInfo deployInfo;

    DeployManager(AppFileSystemParams appFileSystemParams) {
        // The state path is <install>/deploy-configs; it is also passed to the ConfigInstanceInfo
        // that is built for the node deploy file.
        super(appFileSystemParams, appFileSystemParams==null ?
                null : appFileSystemParams.getAppInstallPath().resolve(DEPLOY_CONFIG_FOLDER_NAME));
    }

    /**
     * Each call replaces deployInfo. With no node deploy file the returned list is empty;
     * otherwise it holds exactly one config, built with the loaded svars and the bootstrap flag.
     */
    DeployInfo initAndLoadConfigs() throws ConfigException, ValidationException, IOException {
        Properties svars = ConfigInstanceInfo.loadSvars(BasicUtils.getDefaultProperties(getAppFileSystemParams().getNodeName()),
                getAppFileSystemParams().getSvarsFile(), getAppFileSystemParams().getSvars());

        deployInfo = new DeployInfo();
        if (getAppFileSystemParams().getNodeDeployFile() != null) {
            getLogger().trace("loading node deploy config at {}", getAppFileSystemParams().getNodeDeployFile());
            deployInfo.getConfigInstanceInfoList().add(new ConfigInstanceInfo(
                    getAppFileSystemParams().getNodeDeployFile(), svars, getStatePath(),
                    getAppFileSystemParams().isBootstrap()));
            getLogger().trace("node deploy configuration list is {}", deployInfo.getConfigInstanceInfoList());
        }
        return deployInfo;
    }

    @Override
    void prepare() throws ValidationException {
        if (Files.exists(getStatePath())) {
            throw new ValidationException(MessageFormat.format(
                    NodeInstallMessageBundle.DEPLOY_MANAGER_DEPLOY_CONFIG_FOLDER_EXISTS, getStatePath()));
        }
    }

    void createDeployFolder() throws IOException {
        try {
            // createDirectory fails if the folder already exists or its parent is missing. On any
            // IOException, whatever is at the state path is removed and the error is rethrown.
            Files.createDirectory(getStatePath());
        } catch (IOException e) {
            failCleanup();
            throw e;
        }
    }

    @Override
    void failCleanup() throws IOException {
        if (Files.exists(getStatePath())) {
            FileUtils.removeAll(getStatePath());
        }
    }
}
