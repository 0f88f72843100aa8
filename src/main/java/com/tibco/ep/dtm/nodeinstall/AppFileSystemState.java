package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * State of the file system for a EP app installed into a file system. The state is as defined at the time the
 * state was created and it is information that is known to be related to the file system but may have changed
 * since it was originally determined.
 *
 * This information is intended to help identify a given installation and may be used for error and log messages.
 *
 */
public class AppFileSystemState
{
	/**
	 * The name, version and description are not checked and may each be null, as the getters
	 * document.
	 */
	private final String appName;
	private final String appVersion;
	private final String appDescription;
	/**
	 * The array is kept and returned by reference. Changes made through getEngineDescriptions
	 * alter this state.
	 */
	private final EngineDesc [] engineDescs;

	/**
	 * Create a description of an application install.
	 *
	 * @param appName		the name of the application
	 * @param appVersion	the version of the application
	 * @param appDescription  a user defined description of the application
	 * @param engineDescs   a description of each engine
	 */
	AppFileSystemState(final String appName, final String appVersion,
					   final String appDescription, final EngineDesc [] engineDescs)
	{
		// Only the engine array is required, and an empty array is accepted.
		BasicUtils.assertNotNull("engineDescs", engineDescs); //$NON-NLS-1$

		this.appName = appName;
		this.appVersion = appVersion;
		this.appDescription = appDescription;
		this.engineDescs = engineDescs;
	}

	/**
	 * Get the name of the application as defined by the application developer.
	 *
	 * @return the name of the application if any; otherwise <b>null</b>
	 */
	public String getAppName() { return appName; }

	/**
	 * Get the version of the application as defined by the application developer.
	 *
	 * @return the application version if any; otherwise <b>null</b>
	 */
	public String getAppVersion() { return appVersion; }

	/**
	 * Get the description of the application as defined by the application developer.
	 *
	 * @return the application description if any; otherwise <b>null</b>
	 */
	public String getAppDescription() { return appDescription; }

	/**
	 * Get descriptions of each engine that is part of the application.
	 *
	 * @return the engine descriptions
	 */
	public EngineDesc [] getEngineDescriptions() { return engineDescs; }

	/**
	 * Static description of an engine instance.
	 */
	public static class EngineDesc
	{
		private final String engineName;
		private final String fragmentID;
		private final String fragmentType;

		/**
		 * Create an engine descriptor.
		 *
		 * @param engineName	the name of the engine
		 * @param fragmentID	the fragment ID of the engine
		 * @param fragmentType  the fragment type of the engine
		 */
		public EngineDesc(final String engineName, final String fragmentID, final String fragmentType)
		{
			// All three engine values are required. Unlike the application fields, none of them
			// may be null.
			BasicUtils.assertNotNull("engineName", engineName); //$NON-NLS-1$
			BasicUtils.assertNotNull("fragmentID", fragmentID); //$NON-NLS-1$
			BasicUtils.assertNotNull("fragmentType", fragmentType); //$NON-NLS-1$

			this.engineName = engineName;
			this.fragmentID = fragmentID;
			this.fragmentType = fragmentType;
		}

		/**
		 * Get the name of the engine.
		 *
		 * @return the name of the engine
		 */
		public String getEngineName() { return engineName; }

		/**
		 * Get the ID of the fragment that was associated with the engine.
		 *
		 * @return the fragment ID of the engine
		 */
		public String getFragmentID() { return fragmentID; }

		/**
		 * Get the type of the fragment that was associated with the engine.
		 *
		 * @return the type of the fragment of the engine
		 */
		public String getFragmentType() { return fragmentType; }
	}
}
