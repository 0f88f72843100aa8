package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import org.apache.maven.artifact.versioning.ComparableVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

/**
 * Represents a resolved fragment info for an application installed on a node.
 */
public class FragmentInfo extends ArchiveInfo {

	private final String location;
	private final String id;
	private final String type;
	private final String version;
	private final List<FragmentInfo> dependentFragments = new ArrayList<>();
	private final AppArchiveInfo owningAppArchiveInfo;
	private Path fragmentFolder;
	private boolean runnableByEngine;

	// range of product versions whose fragments are accepted; set from defaults and compatible.version.properties
	protected static ComparableVersion MAXIMUM_COMPATIBLE_PRODUCT_VERSION;
	protected static ComparableVersion MINIMUM_COMPATIBLE_PRODUCT_VERSION;

	// root objects of engine configurations
	private static String[] ENGINE_CONFIG_ROOT_OBJECTS = {
		"LDMEngine",
		"JavaEngine",
		"TCSEngine",
		"StreamBaseEngine",
	};

	// if we see these config types in an engine *.conf file,, we'll know it is an engine config.
	private static String[] CONFIG_TYPES_FOR_ENGINE_CONFIGS = {
		"com.tibco.ep.dtm.configuration.javaengine",
		"com.tibco.ep.ldm.configuration.ldmengine",
		"com.tibco.ep.streambase.configuration.sbengine",
		"com.tibco.ep.tcs.configuration.tcsengine"
	};

	/**
	 * Utility to return true if this config type is a known configuration type for an engine
	 *
	 * @param haveConfigType - value must not be null
	 * @return true iff the value is a config type that represents an engine configuration
	 */
	public static boolean isConfigTypeForEngineConfig(String haveConfigType) {
		BasicUtils.assertNotNull("haveConfigType", haveConfigType);
		for (String configType : CONFIG_TYPES_FOR_ENGINE_CONFIGS) {
			if (configType.equals(haveConfigType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the list of known engine root objects - treat this as read only
	 */
	static String[] getEngineConfigRootObjects() {
		// This returns the shared static array itself, so any write through it changes the result
		// for every caller.
		return ENGINE_CONFIG_ROOT_OBJECTS;
	}

	// used when the manifest has no product version
	private static final String DEFAULT_MANIFEST_PRODUCT_VERSION = "10.5.999";

	/**
	 * These bounds apply when compatible.version.properties is missing or unreadable, or lacks a
	 * key. Each key overrides its own bound independently.
	 */
	private static final ComparableVersion DEFAULT_MINIMUM_COMPATIBLE_PRODUCT_VERSION = new ComparableVersion("10.0.0-SNAPSHOT");
	private static final ComparableVersion DEFAULT_MAXIMUM_COMPATIBLE_PRODUCT_VERSION = new ComparableVersion("10.6.0");

	// manifest keys
	protected static final String MANIFEST_FRAGMENT_TYPE_PROPERTY = "TIBCO-EP-Fragment-Type";
	protected static final String MANIFEST_FRAGMENT_ID_PROPERTY = "TIBCO-EP-Fragment-Identifier";
	private static final String MANIFEST_FRAGMENT_VERSION_PROPERTY = "Package-Version";
	protected static final String MANIFEST_PRODUCT_VERSION_PROPERTY = "TIBCO-EP-Build-Product-Version";

	// compatible.version.properties
	private static final String MAXIMUM_COMPATIBLE_PRODUCT_VERSION_PROPERTY = "maximum.compatible.product.version";
	private static final String MINIMUM_COMPATIBLE_PRODUCT_VERSION_PROPERTY = "minimum.compatible.product.version";

	private static final String VALID_FRAGMENT_ID_REGEXP = "[a-zA-Z0-9_\\.-]+";
	private static final String VERSION_PROP_RESOURCE = "compatible.version.properties";

	static {
		// initialize the compatible versions
		initCompatibleVersions();

	}

	/**
	 * This runs once, when the class is loaded. An IOException part way through keeps whichever
	 * bounds were already assigned.
	 */
	private static void initCompatibleVersions() {
		MAXIMUM_COMPATIBLE_PRODUCT_VERSION = DEFAULT_MAXIMUM_COMPATIBLE_PRODUCT_VERSION;
		MINIMUM_COMPATIBLE_PRODUCT_VERSION = DEFAULT_MINIMUM_COMPATIBLE_PRODUCT_VERSION;

		// The resource is resolved through the class loader, so the name is relative to the class
		// path root.
		try (InputStream is = FragmentInfo.class.getClassLoader().getResourceAsStream(VERSION_PROP_RESOURCE)) {
			if (is == null) {
				return;
			}
			Properties props = new Properties();
			props.load(is);

			String s = props.getProperty(MAXIMUM_COMPATIBLE_PRODUCT_VERSION_PROPERTY);
			if (s != null) {
				MAXIMUM_COMPATIBLE_PRODUCT_VERSION = new ComparableVersion(s);
			}

			s = props.getProperty(MINIMUM_COMPATIBLE_PRODUCT_VERSION_PROPERTY);
			if (s != null) {
				MINIMUM_COMPATIBLE_PRODUCT_VERSION = new ComparableVersion(s);
			}
		} catch (IOException e) {
			// read error -> keep the values assigned so far
		}
	}

	/**
	 * Constructor
	 *
	 * @param location              - the archive file location name - should not be null
	 * @param manifest              - the fragment jar manifest - should not be null.
	 * @param owningArchiveInfo     - the archive beneath this fragment (or null)
	 * @param owningAppArchiveInfo  - the app if declared within (or null)
	 * @throws ValidationException - if the fragment jar manifest indicates a bad fragment
	 */
	FragmentInfo(String location, Manifest manifest, ArchiveInfo owningArchiveInfo, AppArchiveInfo owningAppArchiveInfo) throws ValidationException {
		super(manifest, owningArchiveInfo, location);
		this.location = location;
		this.owningAppArchiveInfo = owningAppArchiveInfo;
		String creatorProductVersionStr = getManifest().getMainAttributes().getValue(MANIFEST_PRODUCT_VERSION_PROPERTY);
		// A manifest without a product version is checked as if it declared
		// DEFAULT_MANIFEST_PRODUCT_VERSION.
		ComparableVersion creatorProductVersion = new ComparableVersion(creatorProductVersionStr != null ? creatorProductVersionStr : DEFAULT_MANIFEST_PRODUCT_VERSION);

		// The range is inclusive at both ends, because only compareTo < 0 or > 0 fails. For
		// example, a creator version equal to the maximum "10.6.0" is accepted. The version is
		// checked before id and type, so a version error is reported first.
		if (creatorProductVersion.compareTo(MINIMUM_COMPATIBLE_PRODUCT_VERSION) < 0) {
			throw new ValidationException(MessageFormat.format(
					NodeInstallMessageBundle.FRAGMENT_INFO_PRODUCT_CREATOR_VERSION_TOO_OLD,
					location,
					creatorProductVersion,
					MINIMUM_COMPATIBLE_PRODUCT_VERSION
			));
		}
		else if (creatorProductVersion.compareTo(MAXIMUM_COMPATIBLE_PRODUCT_VERSION) > 0) {
			throw new ValidationException(MessageFormat.format(
					NodeInstallMessageBundle.FRAGMENT_INFO_PRODUCT_CREATOR_VERSION_TOO_NEW,
					location,
					creatorProductVersion,
					MAXIMUM_COMPATIBLE_PRODUCT_VERSION
			));
		}

		// check that fragment id is present
		String id = getManifest().getMainAttributes().getValue(MANIFEST_FRAGMENT_ID_PROPERTY);
		if (id == null) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_MISSING_REQUIRED_PROP,
					location, MANIFEST_FRAGMENT_ID_PROPERTY));
		}
		// The id is trimmed before matching. It may contain only letters, digits, '_', '.' and
		// '-', with at least one character. For example, " my.frag-1 " becomes "my.frag-1" and
		// passes, "my frag" fails, and a blank value fails. EngineCreator uses the id in default
		// engine names, which become folder names.
		id = id.trim();
		if (!Pattern.matches(VALID_FRAGMENT_ID_REGEXP, id)) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_INVALID_FRAGMENT_ID,
					location, id));
		}
		this.id = id;
		String type = getManifest().getMainAttributes().getValue(MANIFEST_FRAGMENT_TYPE_PROPERTY);
		if (type == null) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_MISSING_REQUIRED_PROP,
					location, MANIFEST_FRAGMENT_TYPE_PROPERTY));
		}
		type = type.trim();
		// This is an exact, case-sensitive match against the trimmed value.
		if ( ! (type.equals("ep-java-fragment") || type.equals("ep-eventflow-fragment") || type.equals("ep-liveview-fragment")
			|| type.equals("ep-tcs-fragment") || type.equals("ep-application"))) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_INFO_INVALID_FRAGMENT_TYPE,
					location, type));
		}
		this.type = type;
		String version = getManifest().getMainAttributes().getValue(MANIFEST_FRAGMENT_VERSION_PROPERTY);
		if (version == null) {
			// The version is optional. A missing value stays null, and a present one is stored
			// trimmed.
			this.version = null;
		} else {
			this.version = version.trim();
		}
	}

	/**
	 * @return the fragment id (not null)
	 */
	String getID() {
		return id;
	}

	/**
	 * Trace messages in EngineCreator print fragments through this, so they show the id.
	 */
	@Override
	public String toString() {
		return id;
	}

	/**
	 * @return the optional fragment version (if the manifest specified a {@link FragmentInfo#MANIFEST_FRAGMENT_VERSION_PROPERTY} property), otherwise null
	 */
	String getVersion() {
		return version;
	}

	/**
	 * @return the fragment archive file location - should not be null
	 */
	String getLocation() {
		return location;
	}

	/**
	 * @return the fragment type  (not null) as specified by a {@link FragmentInfo#MANIFEST_FRAGMENT_TYPE_PROPERTY} property
	 */
	String getType() {
		return type;
	}

	/**
	 * @return our owning application archive info (or null)
	 */
	AppArchiveInfo getOwningAppArchiveInfo() {
		return owningAppArchiveInfo;
	}

	/**
	 * @return true if this fragment can be run by an engine
	 */
	boolean isRunnableByEngine() {
		// This is false until setRunnableByEngine(true) is called. EngineCreator rejects declared
		// engines on such fragments and creates no default engine for them.
		return runnableByEngine;
	}

	/**
	 * Marks this fragment as runnable by an engine
	 * @param runnableByEngine - the runnable by engine state to assign
	 */
	void setRunnableByEngine(boolean runnableByEngine) {
		this.runnableByEngine = runnableByEngine;
	}

	/**
	 * @return true if any of our owning archives is an application archive
	 */
	boolean isOwnedByApplication() {
		for (ArchiveInfo info : getOwningArchiveInfo()) {
			if (info instanceof AppArchiveInfo) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Assigns the fragments that this fragment depends on, replacing any previous ones.
	 * @param dependentFragments - the list of fragments that this fragment requires (null clears the list)
	 */
	void setDependentFragments(List<FragmentInfo> dependentFragments) {
		this.dependentFragments.clear();
		if (dependentFragments != null) {
			this.dependentFragments.addAll(dependentFragments);
		}
	}

	/**
	 * @return the list of dependent fragments
	 */
	List<FragmentInfo> getDependentFragments() {
		// This is the live list, so changes to it alter the class paths and native library paths
		// computed later.
		return dependentFragments;
	}

	/**
	 * Called when resolving fragments.
	 *
	 * @return the ordered array representing the full resolved class path for the owning application, this fragment and all of its dependent fragments.
	 */
	Path[] getFullResolvedClassPath() {
		// The order is the owning application's class path, then this fragment, then its
		// dependencies depth-first. Entries shared by the application and the fragments are not
		// removed.
		List<Path> fullResolvedClassPath = new ArrayList<>();

		// add application runtime dependencies, then the application
		if (owningAppArchiveInfo != null) {
			for (Path classPathEntry: owningAppArchiveInfo.getResolvedClassPath()) {
				fullResolvedClassPath.add(classPathEntry);
			}
		}
		// then add the fragment and its dependencies
		for (Path elt: getFragmentAndDependenciesResolvedClassPath()) {
			fullResolvedClassPath.add(elt);
		}

		return fullResolvedClassPath.toArray(new Path[fullResolvedClassPath.size()]);
	}

	/**
	 * @return the ordered array representing the resolved class path for this fragment and all of its dependent fragments, without the owning application's.
	 */
	Path[] getFragmentAndDependenciesResolvedClassPath() {
		// A fresh visited set is used per call, so separate calls never affect each other.
		Set<FragmentInfo> cycleDetect = new HashSet<>();
		List<Path> classPath = new ArrayList<>();
		appendToFullResolvedClassPath(classPath, this, cycleDetect);
		return classPath.toArray(new Path[classPath.size()]);
	}

	private void appendToFullResolvedClassPath(List<Path> fullResolvedClassPath, FragmentInfo fragmentInfo, Set<FragmentInfo> cycleDetect) {
		// A fragment already visited is skipped. This stops dependency cycles, and a shared
		// dependency appears only at its first pre-order position. For example, A depends on B and
		// C, and B depends on C, giving the jars of A, B, C.
		if (cycleDetect.contains(fragmentInfo)) {
			return;
		}
		cycleDetect.add(fragmentInfo);


		// Add the current fragment's jars
		for (Path classPathEntry: fragmentInfo.getResolvedClassPath()) {
			fullResolvedClassPath.add(classPathEntry);
		}

		// add the dependentFragments' jars
		for (FragmentInfo dependentFragment : fragmentInfo.dependentFragments) {
			appendToFullResolvedClassPath(fullResolvedClassPath, dependentFragment, cycleDetect);
		}

	}

	/**
	 * Gets the full unpacked native library array for this fragment, including all runtime dependencies.
	 *
	 * @return the full unpacked native library array for this fragment, including all runtime dependencies
	 */
	Path[] getFullUnpackedNativeLibraryPath() {
		List<Path> fullUnpackedNativeLibraryPath = new ArrayList<>();
		Set<FragmentInfo> cycleDetect = new HashSet<>();

		// The application's native libraries come first, then this fragment's and its
		// dependencies' in the same depth-first order as the class path.
		if (owningAppArchiveInfo != null) {
			for (Path nativeLibraryPathEntry: owningAppArchiveInfo.getUnpackedNativeLibraryPath()) {
				fullUnpackedNativeLibraryPath.add(nativeLibraryPathEntry);
			}
		}
		appendToFullUnpackedNativeLibraryPath(fullUnpackedNativeLibraryPath, this, cycleDetect);
		return fullUnpackedNativeLibraryPath.toArray(new Path[fullUnpackedNativeLibraryPath.size()]);
	}

	private void appendToFullUnpackedNativeLibraryPath(List<Path> fullUnpackedNativeLibraryPath, FragmentInfo fragmentInfo, Set<FragmentInfo> cycleDetect) {
		if (cycleDetect.contains(fragmentInfo)) {
			return;
		}
		cycleDetect.add(fragmentInfo);
		for (Path classPathEntry: fragmentInfo.getUnpackedNativeLibraryPath()) {
			fullUnpackedNativeLibraryPath.add(classPathEntry);
		}

		for (FragmentInfo dependentFragment : fragmentInfo.dependentFragments) {
			appendToFullUnpackedNativeLibraryPath(fullUnpackedNativeLibraryPath, dependentFragment, cycleDetect);
		}

	}

	/**
	 * @param fragmentFolder - the fragment folder to assign
	 */
	void setFragmentFolder(Path fragmentFolder) {
		// The fragment folder is null until assigned here.
		this.fragmentFolder = fragmentFolder;
	}

	/**
	 * @return the fragment folder
	 */
	Path getFragmentFolder() {
		return fragmentFolder;
	}
}
