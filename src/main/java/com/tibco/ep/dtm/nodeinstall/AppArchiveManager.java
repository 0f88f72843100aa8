package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Archive manager for a deployable application
 *
 */
class AppArchiveManager extends ArchiveManager {

	/**
	 * Sub-folder of the state folder in which the application contents are
	 * unpacked.
	 */
	private static final String ARCHIVE_FOLDER_NAME = "shared";

	private static final String CONFIG_FILE_SUFFIX = ".conf";

	/**
	 * Info about the application archive. This is a combination of manifest
	 * properties and HOCON properties specified in the classpath of the
	 * archive
	 */
	private AppArchiveInfo appArchiveInfo;

	AppArchiveManager(AppFileSystemParams appFileSystemParams) {
		// A null parameter object yields a null state path here instead of failing.
		super(appFileSystemParams, appFileSystemParams == null ? null : appFileSystemParams.getAppInstallPath().resolve(ARCHIVE_FOLDER_NAME));
	}

	/**
	 * With no archive file this returns the default info and loads no configs; with a file, a
	 * missing manifest is a validation error and the jar is closed before returning.
	 */
	AppArchiveInfo initAndLoadConfigs() throws ConfigException, ValidationException, IOException {
		Path appArchiveFile = getAppFileSystemParams().getAppArchiveFile();
		if (appArchiveFile != null) {
			// Create the AppArchiveInfo object and load the archive config objects
			try (JarFile jarFile = new JarFile(appArchiveFile.toFile())) {
				Manifest manifest = jarFile.getManifest();
				if (manifest == null) {
					throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.ARCHIVE_MANAGER_NO_MANIFEST, appArchiveFile));
				}
				// Do simple validation of the manifest
				appArchiveInfo = new AppArchiveInfo(manifest, appArchiveFile.toString());
				// appArchiveInfo must be assigned first, because loading appends to its config
				// list.
				loadAppArchiveConfigs(jarFile);
			}
		} else {
			appArchiveInfo = new AppArchiveInfo();
		}
		return appArchiveInfo;
	}

	/**
	 * Loads the app archive configs in the archive
	 *
	 * @param jarFile
	 *            The app archive
	 * @throws ConfigException
	 *             Syntax error in a config object
	 * @throws ValidationException
	 *             Invalid config object in the application archive
	 * @throws IOException
	 *             IO error
	 */
	private void loadAppArchiveConfigs(JarFile jarFile) throws ConfigException, ValidationException, IOException {
		String[] classPath = FileUtils.getManifestClassPath(jarFile.getManifest());
		Properties svars = ConfigInstanceInfo.loadSvars(BasicUtils.getDefaultProperties(getAppFileSystemParams().getNodeName()),
			getAppFileSystemParams().getSvarsFile(), getAppFileSystemParams().getSvars());

		// Step 1: Create a map of configs keyed by class path element. Location "." signals top-level entries (no directory)
		// The linked hash map records the class path entries in the reverse of their order in the manifest's class path,
		// followed by "."
		// The TreeMap records the entries in alphabetial order, which will be the order in which they are processed
		Map<String, Map<String, ConfigInstanceInfo>> sortedConfigs = new LinkedHashMap<>();
		String dotPath = ".";
		getLogger().trace("loading configs on class path of app archive at {}", jarFile.getName());
		// Walks the class path backwards, so the last manifest element gets the first bucket; only
		// elements present as directory entries in the jar get one, and "." is always added last.
		for (int i = classPath.length - 1; i >= 0; i--) {
			String classPathElement = classPath[i];
			// Normalises "lib" to "lib/" so that prefix plus leaf name equals an entry name such
			// as "lib/a.conf".
			if (!classPathElement.endsWith("/")) {
				classPathElement += "/";
			}
			if (jarFile.getEntry(classPathElement) != null) {
				sortedConfigs.put(classPathElement, new TreeMap<>());
			}
		}
		sortedConfigs.put(dotPath, new TreeMap<>());

		// Step 2: Walk through all of the archive entries and load any config files found in the class path folders
		Enumeration<JarEntry> e = jarFile.entries();
		while (e.hasMoreElements()) {
			JarEntry ent = e.nextElement();
			String entName = ent.getName();
			// For "a/b/c.conf" the leaf is "c.conf"; a top-level "c.conf" has no '/' and is its
			// own leaf.
			int pathIdx = entName.lastIndexOf('/');
			String configEntLeafName = pathIdx == -1 ? entName : entName.substring(pathIdx + 1);
			JarEntry configEnt = null;
			Map<String, ConfigInstanceInfo> classPathElementConfigs = null;
			if (entName.endsWith(CONFIG_FILE_SUFFIX)) {
				getLogger().trace("checking potential config entry {}", entName);
				if (pathIdx != -1) {
					// Config entry is inside a folder; see if it is in a class path folder
					for (Map.Entry<String, Map<String, ConfigInstanceInfo>> classPathMapEnt : sortedConfigs.entrySet()) {
						final String classPathElement = classPathMapEnt.getKey();
						// Only direct children of a class path folder match; "lib/sub/x.conf" does
						// not match "lib/", and configs in folders off the class path are ignored.
						if (entName.equals(classPathElement + configEntLeafName)) {
							configEnt = ent;
							classPathElementConfigs = classPathMapEnt.getValue();
							getLogger().trace("entry {} is in class path element {}", configEnt.getName(), classPathElement);
							break;
						}
					}
				} else {
					// Entries with no folder always go to the "." bucket.
					configEnt = ent;
					classPathElementConfigs = sortedConfigs.get(dotPath);
					getLogger().trace("entry {} is a top-level config", configEnt.getName());
				}
				if (configEnt != null) {
					getLogger().trace("entry {} is on the archive class path, validating and adding", configEnt.getName());
					try (Reader r = new InputStreamReader(jarFile.getInputStream(configEnt))) {
						// Keyed by entry name inside a TreeMap, so files in one folder end up
						// alphabetical whatever the jar order; a syntax or validation error in any
						// config aborts the whole load.
						classPathElementConfigs.put(ent.getName(),
							new ConfigInstanceInfo(jarFile, r, svars, getStatePath(), configEnt.getName(), getAppFileSystemParams().isBootstrap()));
					}
				}
			}
		}

		// Step 3: Add validated configs to the master list; folders are taken in the order of the linked hash map
		// and files within folders are processed alphabetically from lowest to highest
		for (Map<String, ConfigInstanceInfo> classPathElementMap : sortedConfigs.values()) {
			for (ConfigInstanceInfo configInstanceInfo : classPathElementMap.values()) {
				appArchiveInfo.getConfigInstanceInfoList().add(configInstanceInfo);
			}
		}
		getLogger().trace("sorted app archive configuration list is {}", appArchiveInfo.getConfigInstanceInfoList());
	}

	/**
	 * Unpacks the application contents into the application state folder. Clean up app file system on error.
	 *
	 * @throws IOException
	 *             IO error
	 */
	void unpack() throws IOException {
		try {
			// Throws if the folder already exists or its parent is missing; that IOException also
			// goes through failCleanup below.
			Files.createDirectory(getStatePath());

			if (getAppFileSystemParams().getAppArchiveFile() != null) {
				// Unpack the contents of the app archive into the state folder, skipping the fragment entries
				getLogger().trace("unpacking application archive at {} to {}", getAppFileSystemParams().getAppArchiveFile(), getStatePath());
				try (JarInputStream jis = new JarInputStream(Files.newInputStream(getAppFileSystemParams().getAppArchiveFile()))) {
					// Fragment entries are skipped only on an exact name match with a listed
					// fragment location.
					unpack(jis, getStatePath(), ent -> (!isFragment(appArchiveInfo.getFragmentLocations(), ent.getName())));
				}

				// Unpack the native library entries and record the unpacked native library path
				appArchiveInfo.setUnpackedNativeLibraryPath(unpackNative(appArchiveInfo.getNativeLibraryPath(),
						getStatePath(), getAppFileSystemParams().getAppInstallPath().relativize(getStatePath())));
				// Resolve the class path entries against the state folder
				appArchiveInfo.setResolvedClassPath(createResolvedClassPath(appArchiveInfo.getClassPath(),
						getStatePath()));
				getLogger().trace("unpacked application archive, resolved archive class path is {}", (Object[])appArchiveInfo.getResolvedClassPath());
			}
		} catch (IOException e) {
			// Only IOException triggers cleanup here, and it is rethrown unchanged.
			failCleanup();
			throw e;
		}
	}

	/**
	 * Determines if the supplied candidate path is a fragment
	 *
	 * @param fragmentLocations
	 *            Array of fragment locations for the application
	 * @param candidate
	 *            Candidate path
	 * @return Whether the supplied candidate path is a fragment
	 */
	private boolean isFragment(String[] fragmentLocations, String candidate) {
		// An empty location array matches nothing, so every entry is unpacked.
		for (String fragmentLocation : fragmentLocations) {
			if (candidate.equals(fragmentLocation)) {
				return true;
			}
		}

		return false;
	}
}
