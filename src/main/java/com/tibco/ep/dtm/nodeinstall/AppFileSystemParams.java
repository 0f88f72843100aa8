package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Parameters for fully specifying an installation path. This consists of the target path of an application installation
 * and an optional application binary archive to use to perform the installation process.
 *
 */
class AppFileSystemParams
{
	/**
	 * A node name must be one or more ASCII letters, digits, '.', '_' or '-'. This means an empty
	 * name is rejected.
	 */
	private static final Pattern VALID_NODE_NAME_REGEXP = Pattern.compile("[a-zA-Z0-9\\._-]+"); //$NON-NLS-1$
	/**
	 * When bootstrapping, this placeholder is stored so the install path field is never null.
	 * Callers must check isBootstrap before they rely on getAppInstallPath.
	 */
	private static final Path UNUSED_INVALID_PATH = Paths.get("/unused"); //$NON-NLS-1$

	private final Path appInstallPath;
	private final Path appArchiveFile;
	private final Path nodeDeployFile;
	private final Path svarsFile;
	private final Properties svars;

	private final String nodeName;
	private final boolean bootstrap;

	/**
	 * Create an install path specification with an optional {@link #getAppArchiveFile() app archive} that is not
	 * using the bootstrap layout.
	 *
	 * @param appInstallPath	the actual installation directory to uses absolute or relative to the current working
	 *                          directory
	 * @param appArchiveFile	the name of the archive to use for the app distribution files if any
	 * @param nodeDeployFile    the name of the deployment file supplying the deployment information if any
	 * @param svarsFile			the name of the file to use to override substitution variable definitions set in the
	 *                          deployment file if any
	 * @param svars				the properties to use to define substitutuion variables
	 * @param nodeName			the name of the node to use
	 * @throws ValidationException if the arguments are invalid
	 */
	AppFileSystemParams(final Path appInstallPath, final Path appArchiveFile, final Path nodeDeployFile, final Path svarsFile,
						final Properties svars, final String nodeName) throws ValidationException
	{
		this(appInstallPath, appArchiveFile, nodeDeployFile, svarsFile, svars, nodeName, false);
	}

	/**
	 * Create an install path specification with an optional {@link #getAppArchiveFile() app archive}, optionally
	 * using the bootstrap layout.
	 *
	 * @param appInstallPath	the actual installation directory to uses absolute or relative to the current working
	 *                          directory; ignored when bootstrapping
	 * @param appArchiveFile	the name of the archive to use for the app distribution files if any
	 * @param nodeDeployFile    the name of the deployment file supplying the deployment information if any
	 * @param svarsFile			the name of the file to use to override substitution variable definitions set in the
	 *                          deployment file if any
	 * @param svars				the properties to use to define substitutuion variables
	 * @param nodeName			the name of the node to use
	 * @param bootstrap			<b>true</b> if this is to use the bootstap layout
	 * @throws ValidationException if the arguments are invalid
	 */
	AppFileSystemParams(final Path appInstallPath, final Path appArchiveFile, final Path nodeDeployFile, final Path svarsFile,
						final Properties svars, final String nodeName, final boolean bootstrap) throws ValidationException
	{
		// The null check comes first, in both modes, because validateNodeName hands the name
		// straight to the regex matcher.
		BasicUtils.assertNotNull("nodeName", nodeName); //$NON-NLS-1$

		// In bootstrap mode the appInstallPath argument is neither checked nor stored, so it may
		// be null.
		if (!bootstrap)
		{
			BasicUtils.assertNotNull("appInstallPath", appInstallPath); //$NON-NLS-1$
			FileUtils.validateFolderPath(appInstallPath);
			this.appInstallPath = appInstallPath;
		}
		else
		{
			this.appInstallPath = UNUSED_INVALID_PATH;
		}

		// The optional files are validated only when supplied. A null here is kept as null, and
		// the getters then return null.
		if (appArchiveFile  != null)
		{
			FileUtils.validateFilePath(appArchiveFile);
		}

		if (nodeDeployFile != null)
		{
			FileUtils.validateFilePath(nodeDeployFile);
		}

		if (svarsFile != null)
		{
			FileUtils.validateFilePath(svarsFile);
		}

		// All validation runs before any field is assigned, so a failure leaves no partly built
		// instance.
		validateNodeName(nodeName);

		this.appArchiveFile = appArchiveFile;
		this.nodeDeployFile = nodeDeployFile;
		this.svarsFile = svarsFile;
		// The svars argument is not checked and may be null. The same Properties instance is kept,
		// so later changes by the caller show through getSvars.
		this.svars = svars;
		this.nodeName = nodeName;
		this.bootstrap = bootstrap;
	}

	/**
	 * Get the file system path representing the target of the application install.
	 *
	 * @return the target path for resolving file system paths
	 */
	Path getAppInstallPath() { return appInstallPath; }

	/**
	 * Get the name of the archive to use for the app distribution files if any.
	 *
	 * @return the name of the app archive or <b>null</b> if there is none
	 */
	Path getAppArchiveFile() { return appArchiveFile;	}

	/**
	 * Get the name of the deployment file supplying the deployment information if any.
	 *
	 * @return the name of the deployment file or <b>null</b> if there is none
	 */
	Path getNodeDeployFile() { return nodeDeployFile; }

	/**
	 * Get the name of the file to use to override substitution variable definitions set in the deployment file
	 * if any.
	 *
	 * @return the name of the substitution variables override file to use or <b>null</b> if there is not a file
	 */
	Path getSvarsFile() { return svarsFile; }

	/**
	 * Get the properties to use to define substitutuion variables
	 *
	 * @return the substitution variables to use with installation
	 */
	Properties getSvars() { return svars; }

	/**
	 * Get the name of the node to use.
	 *
	 * @return the name of the node to use
	 */
	String getNodeName() { return nodeName; }

	/**
	 * Determine whether this is supposed to be using the bootstrap layout.
	 *
	 * @return <b>true</b> if this is using the bootstap layout
	 */
	boolean isBootstrap() { return bootstrap; }

	/**
	 * Validate the node name for use in the file system.
	 *
	 * @param nodeName the node name to use
	 * @throws ValidationException if the node name is invalid
	 */
	private void validateNodeName(final String nodeName) throws ValidationException
	{
		// matches() requires the whole name to match. For example, "node-A.1" passes, while "node
		// A" and "node/A" fail.
		if (!VALID_NODE_NAME_REGEXP.matcher(nodeName).matches())
		{
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.APP_FILE_SYSTEM_PARAMS_INVALID_NODE_NAME, nodeName));
		}
	}
}
