package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command to create the application file system for a node, in install, upgrade or restore mode.
 */
public class LaunchCommand extends AppCommand {

    /**
     * Constant names must match the command-line text exactly, because valueOf is case-sensitive.
     * For example, "Install" is rejected.
     */
    static enum LaunchMode {
        install,
        upgrade,
        restore,
        ;
    }

    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(LaunchCommand.class);

    private static final String APPLICATION_INSTALL_PATH_ARG_BASE_NAME = "applicationinstallpath";
    private static final String APPLICATION_INSTALL_PATH_ARG = "-" + APPLICATION_INSTALL_PATH_ARG_BASE_NAME;

    private static final String LAUNCH_MODE_ARG_BASE_NAME = "launchmode";
    private static final String LAUNCH_MODE_ARG = "-" + LAUNCH_MODE_ARG_BASE_NAME;

    /**
     * Constructor.
     *
     * @param args near equivalent to those passed to the command line
     */
    protected LaunchCommand(String... args) {
        super(args);
    }

    /**
     * This is the programmatic equivalent of the command line. A null launchModeStr leaves the
     * default install mode.
     */
    public LaunchCommand(String nodeName, Path application, Path nodedeploy, Path substitutionVariables, Properties props, Path applicationInstallPath, String launchModeStr) throws ValidationException {
        super(nodeName, application, nodedeploy, substitutionVariables, props);
        verifyArgumentValueNotNull(APPLICATION_INSTALL_PATH_ARG_BASE_NAME, applicationInstallPath);
        this.applicationInstallPath = verifyFolder(applicationInstallPath);
        if(launchModeStr != null) {
            try {
                launchMode = LaunchMode.valueOf(launchModeStr);
            } catch (IllegalArgumentException ignore) {
                throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.LAUNCH_COMMAND_INVALID_VALUE, LAUNCH_MODE_ARG_BASE_NAME, launchModeStr));
            }
            // Upgrade and restore work from an existing application and nodedeploy, so both are
            // required here. Install accepts nulls.
            if (launchMode == LaunchMode.upgrade || launchMode == LaunchMode.restore) {
                verifyArgumentValueNotNull(APPLICATION_ARG_BASE_NAME, application);
                verifyArgumentValueNotNull(NODE_DEPLOY_ARG_BASE_NAME, nodedeploy);
            }
        }
    }

    /**
     * Verify the command line options and their values are appropriate, before the command is executed.
     *
     * @throws ValidationException for all such validation failures
     */
    @Override
    protected void verify() throws ValidationException {
        super.verify();
        // The install path has no default and is required in every mode.
        verifyArgumentValueNotNull(APPLICATION_INSTALL_PATH_ARG, applicationInstallPath);
        // Only restore and upgrade need the application archive. An install may proceed without
        // one.
        if (launchMode == LaunchMode.restore || launchMode == LaunchMode.upgrade) {
            verifyArgumentValueNotNull(APPLICATION_ARG, getApplicationFile());
            verifyArgumentValueNotNull(NODE_DEPLOY_ARG, getNodeDeployFile());
            verifyArchive(getApplicationFile());
        }
    }

    /**
     * Verifies an individual argument at the given index in the argument array.  If the argument is not specific
     * to this command, then the work is delegated to the super class.
     *
     * @param i the index into the command line arguments
     * @return the new index, which is positioned after the consumed argument
     *
     * @throws ValidationException if the argument is not valid.
     */
    @Override
    protected int verifyArgument(int i) throws ValidationException {
        // An index past the end means the caller's loop is wrong, not the user's input, hence an
        // internal error instead of a ValidationException.
        if (i >= getArguments().length) {
            throw new InternalErrorException(NodeInstallMessageBundle.BASE_COMMAND_INDEX_OUT_OF_RANGE);
        }

        String arg = getArguments()[i];
        if (arg.equals(LAUNCH_MODE_ARG)) {
            // This guarantees that index i + 1 exists before the value is read.
            verifyArgumentValuePresent(getArguments(), i);
            try {
                launchMode = LaunchMode.valueOf(getArguments()[i + 1]);
                // The flag and its value are consumed together. For example, "-launchmode upgrade"
                // at i = 3 returns 5.
                return i+2;
            } catch (IllegalArgumentException ignore) {
                // The message quotes the dashed flag as typed. The constructor path quotes the
                // base name instead.
                throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.LAUNCH_COMMAND_INVALID_VALUE, getArguments()[i], getArguments()[i+1]));
            }
        } else if (arg.equals(APPLICATION_INSTALL_PATH_ARG)) {
            applicationInstallPath = verifyFolderArgument(getArguments(), i);
            return i+2;
        } else {
            return super.verifyArgument(i);
        }
    }


    /**
     * Getter.
     *
     * @return the node launch mode
     */
    LaunchMode getLaunchMode() {
        return launchMode;
    }

    protected Path getApplicationInstallPath() {
        return applicationInstallPath;
    }


    /**
     * All concrete implementations of this class contain the main logic of that concrete command.  This is called
     * from main().
     *
     * @throws IOException for any general IO error
     * @throws ConfigException for any Config parsing error
     * @throws ValidationException for any validation test error
     */
    @Override
    protected void execute() throws IOException, ConfigException, ValidationException {
        launch();
    }

    /**
     * Builds the node's application file system from the current files and substitution variables,
     * and returns the creator's resulting state.
     */
    public AppFileSystemState launch() throws ConfigException, IOException, ValidationException {
        DEBUG_LOGGER.debug("creating node file system for node {} at {}", getNodeName(), applicationInstallPath);
        AppFileSystemParams appFileSystemParams =
                new AppFileSystemParams(applicationInstallPath, getApplicationFile(), getNodeDeployFile(), getSubstitutionVariablesFile(), getSubstitutionVariables(), getNodeName());
        AppFileSystemState result = new AppFileSystemCreator(appFileSystemParams).create();
        DEBUG_LOGGER.debug("created node file system for node {} at {}", getNodeName(), applicationInstallPath);
        return result;
    }

    /**
     * This is the mode used when no launch mode is supplied.
     */
    private LaunchMode launchMode = LaunchMode.install;

    /**
     * The folder into which the application is to be installed.
     */
    private Path applicationInstallPath;
}
