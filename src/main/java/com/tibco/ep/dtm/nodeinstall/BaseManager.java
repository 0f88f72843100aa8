package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all unpacking and installation operations.
 *
 */
abstract class BaseManager
{
	/**
	 * Values that need to be available to the sub-classes.
	 */
	private final AppFileSystemParams appFileSystemParams;

	/**
	 * The path for the folder to where the state of the application is to be installed.
	 */
	private final Path statePath;

	/**
	 * The common logger to use for handling any logging messages.
	 */
	private final Logger logger;

	/**
	 * Create the base manager components.
	 *
	 * @param appFileSystemParams	 the file system parameters of the installation
	 * @param statePath		the path to use to install all of the state for the application
	 */
	BaseManager(final AppFileSystemParams appFileSystemParams, final Path statePath)
	{
		// Both values are required, because every subclass resolves its paths from them.
		BasicUtils.assertNotNull("appFileSystemParams", appFileSystemParams); //$NON-NLS-1$
		BasicUtils.assertNotNull("statePath", statePath); //$NON-NLS-1$

		this.appFileSystemParams = appFileSystemParams;
		this.statePath = statePath;
		// getClass() names the logger after the concrete subclass, not BaseManager.
		this.logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * Prepare the destination locations ready for the installation.
	 *
	 * @throws ValidationException if the destination locations are not valid for the installation
	 */
	abstract void prepare() throws ValidationException;

	/**
	 * Cleanup any folders that must be removed if the installation fails.
	 *
	 * @throws IOException if there is a problem backing out all of the elements
	 */
	abstract void failCleanup() throws IOException;

	/**
	 * Get the file system parameters of the installation.
	 *
	 * @return the file system parameters
	 */
	protected AppFileSystemParams getAppFileSystemParams() { return appFileSystemParams; }

	/**
	 * Get the path to install the state of the application into.
	 *
	 * @return the state path
	 */
	protected Path getStatePath() { return statePath; }

	/**
	 * Get the logger for this manager.
	 *
	 * @return the logger
	 */
	protected Logger getLogger() { return logger; }
}
