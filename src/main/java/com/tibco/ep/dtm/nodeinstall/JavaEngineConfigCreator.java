package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements KDS file creation for (Java) jvm engines. It uses the 
 * functionality in {@link KDSWriter} to do the real work. This class is used 
 * for building both file-based and archive-contributed Java engines.
 */
public abstract class JavaEngineConfigCreator {

	/**
	 * The suffix used for engine KDS files, see {@value}
	 */
	protected static final String KDS_SUFFIX = ".kds";
	
	/**
	 * The standard KDS prefix used for engine KDS files, see {@value}
	 */
	protected static final String KDS_PREFIX = "engine";
	
	/**
	 * A support class for passing creation information between classes.
	 */
	public static class CreatorInfo {
		
		/**
		 * The file-based engine data area folder that will contain the KDS file, 
		 * must be fully qualified and point to an existing folder
		 * <p>
		 * This is a required field
		 */
		public Path engineInstanceFolder;
		
		/**
		 * The name of this engine, it will be used as configuration name for the 
		 * resulting engine and the default engines folder is called {@code engines/<engine-name>}
		 */
		public String engineName;
		
		/**
		 * The fragment type, this should be a java package format 
		 * but that is not enforced, should never be null
		 */
		public String fragmentType;

		/**
		 * The fragment identifier, this should be a UUID format but that is not enforced
		 */
		public String fragmentID;

		/**
		 * The fragment version, this should be a version format (1 - 3 digits separated by dots),
		 * but that is not enforced
		 */
		public String fragmentVersion;
		
		/**
		 * The fully qualified name of the agent class or interface that will be 
		 * loaded on engine startup, it might be null to just proxy Java space 
		 * engine functionality
		 */
		public String mainMethodName;
		
		/**
		 * The native library path that is contributed by an archive fragment
		 */
		public String archiveContributedNativeLibraryPath;
		
		/**
		 * The Java class path that is contributed by an archive fragment
		 */
		public String archiveContributedJavaClassPath;
		
		/**
		 * The build type, which can be null in which case no build type is 
		 * written to the KDS file.
		 */
		public String buildType;
		
		/**
		 * The JVM scheduler policy, which can be null in which case no scheduler policy 
		 * is written to the KDS file.
		 */
		public String jvmSchedulerPolicy;
		
		/**
		 * The JVM scheduler priority, a positive value (or zero) which can be -1 
		 * in which case no value is written to the KDS file
		 */
		public int jvmSchedulerPriority = -1;
		
		/**
		 * The engine "shutdown timer" value, a positive value (or zero) 
		 * which can be -1 in which case no value is written to the KDS file
		 */
		public int shutdownTimerSeconds = -1;
		
		/**
		 * The external class path elements, which might be an empty list if there
		 * are no external path elements.
		 */
		public List<String> externalClassPath = new ArrayList<>();
		
		/**
		 * The external native library path elements, which might be an empty list if there
		 * are no external path elements.
		 */
		public List<String> externalNativeLibraryPath = new ArrayList<>();
		
		/**
		 * The set of JVM arguments, which might be an empty list if there
		 * are no arguments
		 */
		public List<String> jvmArgs = new ArrayList<>();
		
		/**
		 * The set of system properties, which might be an empty map if there
		 * are no system properties
		 */
		public Map<String, String> systemProperties = new HashMap<>();
	}
	
	/** Reserved characters when rendering a path list field value */
	static final char[] RESERVED_CHARS_PATHLIST_FIELD = { File.pathSeparatorChar };
	
	/** Reserved characters when rendering individual property values */
	static final char[] RESERVED_CHARS_VALUE_PROPERTYLIST = { ' ' };
	
	/** Reserved characters when rendering a path list property list */
	static final char[] RESERVED_CHARS_PATHLIST_PROPERTYLIST = { File.pathSeparatorChar, ' ' };
	
	/** Name of the {@value} environment variable */
	static final String DYLD_LIBRARY_PATH = "DYLD_LIBRARY_PATH";
	
	/** Name of the {@value} environment variable */
	static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";
	
	/** Name of the {@value} environment variable */
	static final String PATH = "PATH";

	/** Name of the {@value} JVM system property */
	private static final String JAVA_LIBRARY_PATH = "java.library.path";
	
	/** Name of the {@value} attribute in the KDS file */
	private static final String VM_OPTIONS_VAR_NAME = "vmOptions";

	/** Name of the {@value} attribute in the KDS file */
	private static final String CLASS_PATH_VAR_NAME = "classPath";
	
	/** Name of the {@value} attribute in the KDS file */
	private static final String MAIN_METHOD_VAR_NAME = "main";
	
	/** Name of the {@value} attribute in the KDS file */
	private static final String JVM_NAME_VAR_NAME = "jvmName";
	
	/** Name of the {@value} attribute in the KDS file */
	private static final String BUILD_TYPE_VAR_NAME = "buildType";
	
	/** Name of the {@value} attribute in the KDS file */
	private static final String ARCHIVE_CLASS_PATH_VAR_NAME = "archiveClassPath";

	/** Name of the {@value} attribute in the KDS file */
	private static final String ARCHIVE_NATIVE_LIBRARY_PATH_VAR_NAME = "archiveNativeLibraryPath";

	/** The debug logger */
	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(JavaEngineConfigCreator.class);
	
	/** The creator info object */
	private final CreatorInfo creatorInfo;

	/**
	 * The constructor, the properties of the supplied {@link CreatorInfo} are 
	 * used to write the updated KDS file, must not be null and the following properties must be non-null: {@link CreatorInfo#engineInstanceFolder}, {@link CreatorInfo#engineName}, {@link CreatorInfo#fragmentType}, {@link CreatorInfo#fragmentID}, {@link CreatorInfo#fragmentVersion}
	 * 
	 * @param creatorInfo the parameters that are used to update the KDS file, must not be null
	 */
	protected JavaEngineConfigCreator(CreatorInfo creatorInfo) {
		// Only these five fields are asserted. generateVMOptions iterates jvmArgs and
		// systemProperties without a null check, so callers must also keep those non-null.
		BasicUtils.assertNotNull("creatorInfo", creatorInfo);
		BasicUtils.assertNotNull("creatorInfo.engineInstanceFolder", creatorInfo.engineInstanceFolder);
		BasicUtils.assertNotNull("creatorInfo.engineName", creatorInfo.engineName);
		BasicUtils.assertNotNull("creatorInfo.fragmentType", creatorInfo.fragmentType);
		BasicUtils.assertNotNull("creatorInfo.fragmentID", creatorInfo.fragmentID);
		BasicUtils.assertNotNull("creatorInfo.fragmentVersion", creatorInfo.fragmentVersion);
		
		this.creatorInfo = creatorInfo;
	}
	
	/**
	 * Get the creator info with which this instance was initialized. Guaranteed 
	 * to be non-null since we assert that in the constructor.
	 * 
	 * @return the creator info, will not be null
	 */
	protected CreatorInfo getCreatorInfo() {
		return creatorInfo;
	}

	/**
	 * Writes the KDS file for the engine to the place that this creator uses.
	 * 
	 * @throws IOException in case of an I/O problem
	 *
	 * @throws ValidationException in case of a path related issue
	 */
	protected abstract void create() throws IOException, ValidationException;

	/**
	 * Observes the configuration parameters passed into the constructor (see {@link KDSWriter}) 
	 * and writes the KDS file.
	 * 
	 * @param kdsFile the fully qualified name of the KDS file to be written, must not be null
	 * 
	 * @throws IOException in case of an I/O problem
	 *
	 * @throws ValidationException in case of a path related issue
	 */
	protected void create(Path kdsFile) throws IOException, ValidationException {
		BasicUtils.assertNotNull("kdsFile", kdsFile);

		// try-with-resources closes the writer even when a ValidationException is thrown partway
		// through writing.
		try (KDSWriter w = new KDSWriter(kdsFile)) {
			w.writeHeader(creatorInfo.engineName, creatorInfo.fragmentType, creatorInfo.fragmentID);
			w.writeEngineBlockStart(creatorInfo.engineName);
			
			// write the build type value, if non-null
			if (creatorInfo.buildType != null) {
				w.writeEnumMember(BUILD_TYPE_VAR_NAME, creatorInfo.buildType);
			}
			
			// write the scheduler policy, if a policy and a priority are set
			if (creatorInfo.jvmSchedulerPolicy != null && creatorInfo.jvmSchedulerPriority != -1) {
				// Written only when both are set, as "<policy>:<priority>". For example, policy p
				// with priority 5 gives "p:5".
				w.writeMember("schedulerPolicy", String.format("%s:%d", creatorInfo.jvmSchedulerPolicy, creatorInfo.jvmSchedulerPriority)); 
			}
			
			w.indentedWriteln("use runtime;");
			
			w.indentedWriteln("component switchconfig;");

			// The trace file path is relative and named after the engine. For example, engine e1
			// gives logs/bootstrap/e1.log.
			w.writePathMember("traceFile", "logs/bootstrap/" + creatorInfo.engineName + ".log");
			w.writeMember("restart", false);
			
			// Set the engine abort timer, if set
			if (creatorInfo.shutdownTimerSeconds != -1) {
				w.writeMember("abortTimeout", creatorInfo.shutdownTimerSeconds);
			}
			
			w.writeConfigBlockStart("jvm");
			w.writePathMember(JVM_NAME_VAR_NAME, creatorInfo.engineName);
			
			// write the value for the "main" variable, which can be null
			if (creatorInfo.mainMethodName != null) {
				w.writeMember(MAIN_METHOD_VAR_NAME, creatorInfo.mainMethodName);
			}
			
			// Must run inside the jvm config block, because it writes classPath and
			// archiveClassPath members there.
			generateClassPath(w);
			
			// write the class loader contributed native library path
			if (creatorInfo.archiveContributedNativeLibraryPath != null) {
				w.writeMember(ARCHIVE_NATIVE_LIBRARY_PATH_VAR_NAME, creatorInfo.archiveContributedNativeLibraryPath);
			}
			
			w.writeMember("loadAllComponents", true);
			w.writeMember(VM_OPTIONS_VAR_NAME, generateVMOptions());
			
			w.writeMember("removeJavaTypes", false);
			// The environment block is written after the jvm block is closed, so it sits at engine
			// block level rather than inside jvm.
			w.writeConfigBlockEnd();
			
			// add the native library path environment variable if it is set
			generateEnvironmentVariables(w);
			
			w.writeEngineBlockEnd();

			w.writeFooter();
		}
	}

	/**
	 * Generate the class path for the engine, which consists of three portions: 
	 * the classloader contributed one if it exists, the external ones if they 
	 * exist, and the engine data area folder. 
	 * <p>
	 * Each external piece and the data area folder is quoted if it includes the 
	 * path separator char and they are separated by {@link File#pathSeparatorChar} in the output.
	 * 
	 * @param w the KDSWriter to generate to, must not be null, should be set up
	 *  with a config block before calling this method
	 * 
	 * @throws IOException if writing to the KDS file fails
	 * 
	 * @throws ValidationException if any specified path does not exist (in the
	 *  file system)
	 */
	private void generateClassPath(KDSWriter w) throws IOException, ValidationException {
		DEBUG_LOGGER.trace("generating Java class path for engine {}", creatorInfo.engineName);

		StringBuilder fullClassPath = new StringBuilder();
		
		// add the classloader contributed classpath, if it was set
		if (creatorInfo.archiveContributedJavaClassPath != null) {
			// The archive-contributed class path is appended verbatim. It is neither checked for
			// existence nor quoted, unlike the external elements.
			fullClassPath.append(creatorInfo.archiveContributedJavaClassPath);
			fullClassPath.append(File.pathSeparatorChar);
		}
		
		// add any other external classpath elements, if they were set
		if (creatorInfo.externalClassPath != null) {
			StringBuilder missingPathElts = new StringBuilder();
			for (String externalClassPathElt : creatorInfo.externalClassPath) {
				DEBUG_LOGGER.trace("adding external class path element \"{}\"", externalClassPathElt);

				// Existence is checked against the local file system at the time the KDS file is
				// generated.
				if (!Files.exists(Paths.get(externalClassPathElt))) {
					missingPathElts.append(MessageFormat.format(NodeInstallMessageBundle.JAVA_ENGINE_CONFIG_CREATOR_MISSING_PATH_ELT, externalClassPathElt));
					missingPathElts.append(", ");
				} else {
					// An element is quoted only if it contains the path separator, so it cannot be
					// split when the class path is read.
					fullClassPath.append(canonicalizeAndQuote(externalClassPathElt, RESERVED_CHARS_PATHLIST_FIELD));
					fullClassPath.append(File.pathSeparatorChar);
				}
			}
			
			// A length above 2 means at least one missing element was recorded. The trailing ", "
			// (2 chars) is cut off, and every missing element is reported together in one
			// exception instead of stopping at the first.
			if (missingPathElts.length() > 2) {
				missingPathElts.setLength(missingPathElts.length() - 2);
				throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.JAVA_ENGINE_CONFIG_CREATOR_CLASS_PATH_INVALID, missingPathElts));
			}
		}
		
		// add the engine data area folder
		fullClassPath.append(canonicalizeAndQuote(creatorInfo.engineInstanceFolder, RESERVED_CHARS_PATHLIST_FIELD));
		
		w.writeMember(CLASS_PATH_VAR_NAME, fullClassPath.toString());
		
		// Set the archiveClassPath to the classloader contributed Java class path
		if (creatorInfo.archiveContributedJavaClassPath != null) {
			w.writeMember(ARCHIVE_CLASS_PATH_VAR_NAME, creatorInfo.archiveContributedJavaClassPath);
		}
	}

	/**
	 * Generate the VM options argument string
	 * 
	 * @return the VM options argument string, will not be null
	 * 
	 * @throws ValidationException if the VM options cannot be created
	 */
	private String generateVMOptions() throws ValidationException {
		StringBuilder sb = new StringBuilder();
		
		// The data area is quoted only if it contains a space, since vmOptions is a
		// space-separated list. For example, /opt/my data becomes \"/opt/my data\".
		String safeFragmentRoot = canonicalizeAndQuote(creatorInfo.engineInstanceFolder, RESERVED_CHARS_VALUE_PROPERTYLIST);
		
		// add the engine data area system property
		addSystemProperty(sb, "com.tibco.ep.dtm.engine.data.area", safeFragmentRoot);
		
		// remove space prefix
		sb.deleteCharAt(0);
		
		// add the "java.io.tmpdir" system property, but only if not set elsewhere
		if (!isPropertySet("java.io.tmpdir")) {
			addSystemProperty(sb, "java.io.tmpdir", safeFragmentRoot);
		}
		
		// This property is always appended, whatever the caller supplied.
		addSystemProperty(sb, "com.kabira.application.detach", "true");
		
		/*
			The java.library.path system property is filtered from the JVM arguments 
			and the system properties, and its value is merged into the generated 
			Java native library path instead.
		*/
		List<String> updatedJVMArgsList = new ArrayList<>();
		String propPrefix = String.format("-D%s=", JAVA_LIBRARY_PATH);
		String jvmArgsLibPath = null;
		for (String jvmArg : creatorInfo.jvmArgs) {
			String trimmedArg = jvmArg.trim();
			if (trimmedArg.startsWith(propPrefix)) {
				// If several -Djava.library.path arguments are present, only the last one's value
				// is kept. All of them are dropped from the argument list.
				jvmArgsLibPath = trimmedArg.substring(propPrefix.length());
			} else {
				// The untrimmed argument is kept here; trimming only happens when it is appended
				// below.
				updatedJVMArgsList.add(jvmArg);
			}
		}
		
		if (jvmArgsLibPath != null) {
			DEBUG_LOGGER.trace("removed one or more {} system property arguments from JVM argument list, system property value used is \"{}\", new list is {}", JAVA_LIBRARY_PATH, jvmArgsLibPath, updatedJVMArgsList);
		}
		
		
		Map<String, String> updatedSystemProperties = new HashMap<>();
		String sysPropLibPath = null;
		for (Map.Entry<String, String> propEnt : creatorInfo.systemProperties.entrySet()) {
			String propName = propEnt.getKey();
			String propVal = propEnt.getValue();

			// The java.library.path entry is removed here so it is emitted once, merged into the
			// value built by generateJavaNativeLibraryPath, instead of also appearing as a plain
			// property.
			if (propName.equals(JAVA_LIBRARY_PATH)) {
				sysPropLibPath = propVal;
			} else {
				updatedSystemProperties.put(propName, propVal);
			}
		}
		
		if (sysPropLibPath != null) {
			DEBUG_LOGGER.trace("removed {} system property from system property set, system property value is \"{}\"", JAVA_LIBRARY_PATH, sysPropLibPath);
		}
		
		// add system properties
		generateSystemProperties(updatedSystemProperties, sb);
		
		// add jvm args, which might be empty
		for (String jvmArg : updatedJVMArgsList) {
			sb.append(' ');
			
			// embed quotes
			sb.append(jvmArg.trim().replace("\"", "\\\""));
		}
		
		// generate the Java native library path
		String nativeLibPath = generateJavaNativeLibraryPath(jvmArgsLibPath, sysPropLibPath);
		
		// add the Java native library path if one could be generated
		if (nativeLibPath != null) {
			// The merged order is the JVM argument value, then the system property value, then the
			// archive path, then the external elements.
			addSystemProperty(sb, JAVA_LIBRARY_PATH, nativeLibPath);
		}
		
		// add the fragment information system properties
		generateFragmentInfoProperties(sb);
		
		return sb.toString();
	}

	/**
	 * Return whether the property is set either in the set of system properties
	 * or the JVM arguments.
	 * 
	 * @param propName the name of the property, must not be null
	 * 
	 * @return true if the property is set, false otherwise
	 */
	private boolean isPropertySet(String propName) {
		if (creatorInfo.jvmArgs != null) {
			String propPrefix = String.format("-D%s=", propName);
			for (String jvmArg : creatorInfo.jvmArgs) {
				String trimmedArg = jvmArg.trim();
				// The prefix includes '=', so -Djava.io.tmpdir without a value, or a longer
				// property name, does not count as set.
				if (trimmedArg.startsWith(propPrefix)) {
					return true;
				}
			}
		}
		
		if (creatorInfo.systemProperties != null) {
			for (Map.Entry<String, String> propEnt : creatorInfo.systemProperties.entrySet()) {
				if (propEnt.getKey().equals(propName)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Generate and add the fragment information system properties to the supplied 
	 * string builder
	 * 
	 * @param sb the string builder, must not be null
	 */
	private void generateFragmentInfoProperties(StringBuilder sb) {
		// Fragment values are wrapped in escaped quotes. parseKDSFile reads them back through
		// extractSystemProperty, which strips exactly this wrapping.
		addSystemProperty(sb, "com.tibco.ep.dtm.fragment.type", String.format("\\\"%s\\\"", creatorInfo.fragmentType));
		addSystemProperty(sb, "com.tibco.ep.dtm.fragment.identifier", String.format("\\\"%s\\\"", creatorInfo.fragmentID));
		addSystemProperty(sb, "com.tibco.ep.dtm.fragment.version", String.format("\\\"%s\\\"", creatorInfo.fragmentVersion));
	}

	/**
	 * Generate and add system properties to the supplied string builder
	 * 
	 * @param systemProperties the system properties, which might be an empty map but should not be null
	 * @param sb the string builder, must not be null
	 */
	private void generateSystemProperties(Map<String, String> systemProperties, StringBuilder sb) {
		for (Map.Entry<String, String> ent : BasicUtils.predictableOrder(systemProperties).entrySet()) {
			// escape the backslashes and quote the whole value
			addSystemProperty(sb, ent.getKey(), String.format("\\\"%s\\\"", ent.getValue().replace("\\", "\\\\")));
		}
	}

	/**
	 * Add a JVM system property to the supplied string builder
	 * 
	 * @param sb the string builder, must not be null
	 * @param propName the name of the system property, must not be null
	 * @param propValue the value of the system property, must not be null
	 */
	private void addSystemProperty(StringBuilder sb, String propName, String propValue) {
		sb.append(" -D");
		sb.append(propName);
		sb.append('=');
		sb.append(propValue);
	}

	/**
	 * Generate the full Java native library path for the engine, which consists 
	 * of four portions in this order: the value from the JVM arguments, the value 
	 * from the system properties, the classloader contributed one if it exists 
	 * and the external ones if they exist.
	 * 
	 * @param jvmArgsLibPath the {@value #JAVA_LIBRARY_PATH} value from the JVM arguments, might be null
	 * 
	 * @param sysPropLibPath the {@value #JAVA_LIBRARY_PATH} value from the system properties, might be null
	 * 
	 * @return the full Java native library path for the engine, will be null if no 
	 *  native library path has been explicitly set
	 *  
	 * @throws ValidationException if any specified path does not exist (in the
	 *  file system)
	 */
	private String generateJavaNativeLibraryPath(String jvmArgsLibPath, String sysPropLibPath) throws ValidationException {
		DEBUG_LOGGER.trace("generating Java native library path for engine {}", creatorInfo.engineName);
		StringBuilder sb = new StringBuilder();
		
		StringBuilder missingPathElts = new StringBuilder();
		
		// add the "java.library.path" value from the JVM arguments, if it was set
		if (jvmArgsLibPath != null) {
			// The value is split on File.pathSeparator, and each element must exist. Elements are
			// quoted if they contain the separator or a space, since they end up inside the
			// space-separated vmOptions.
			for (String jvmArgsLibPathElt : jvmArgsLibPath.split(File.pathSeparator)) {
				if (!Files.exists(Paths.get(jvmArgsLibPathElt))) {
					missingPathElts.append(MessageFormat.format(NodeInstallMessageBundle.JAVA_ENGINE_CONFIG_CREATOR_MISSING_PATH_ELT, jvmArgsLibPathElt));
					missingPathElts.append(", ");
				} else {
					sb.append(canonicalizeAndQuote(jvmArgsLibPathElt, RESERVED_CHARS_PATHLIST_PROPERTYLIST));
					sb.append(File.pathSeparatorChar);
				}
			}
		}
		
		// add the "java.library.path" system property, if it was set
		if (sysPropLibPath != null) {
			for (String sysPropPathElt : sysPropLibPath.split(File.pathSeparator)) {
				if (!Files.exists(Paths.get(sysPropPathElt))) {
					missingPathElts.append(MessageFormat.format(NodeInstallMessageBundle.JAVA_ENGINE_CONFIG_CREATOR_MISSING_PATH_ELT, sysPropPathElt));
					missingPathElts.append(", ");
				} else {
					sb.append(canonicalizeAndQuote(sysPropPathElt, RESERVED_CHARS_PATHLIST_PROPERTYLIST));
					sb.append(File.pathSeparatorChar);
				}
			}
		}

		// add the classloader contributed native path, if it was set
		if (creatorInfo.archiveContributedNativeLibraryPath != null) {
			// The archive-contributed native path is appended verbatim, with no existence check or
			// quoting.
			sb.append(creatorInfo.archiveContributedNativeLibraryPath);
			sb.append(File.pathSeparatorChar);
		}
		
		// add any other external native path elements, if they were set
		if (creatorInfo.externalNativeLibraryPath != null) {
			for (String externalNativePathElt : creatorInfo.externalNativeLibraryPath) {
				DEBUG_LOGGER.trace("adding external native library element \"{}\"", externalNativePathElt);

				if (!Files.exists(Paths.get(externalNativePathElt))) {
					missingPathElts.append(MessageFormat.format(NodeInstallMessageBundle.JAVA_ENGINE_CONFIG_CREATOR_MISSING_PATH_ELT, externalNativePathElt));
					missingPathElts.append(", ");
				} else {
					sb.append(canonicalizeAndQuote(externalNativePathElt, RESERVED_CHARS_PATHLIST_PROPERTYLIST));
					sb.append(File.pathSeparatorChar);
				}
			}
		}
		
		// Missing elements from the JVM argument, the system property and the external list are
		// all collected before this single check. The exception therefore names all of them at
		// once.
		if (missingPathElts.length() > 2) {
			missingPathElts.setLength(missingPathElts.length() - 2);
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.JAVA_ENGINE_CONFIG_CREATOR_NATIVE_PATH_INVALID, missingPathElts));
		}
		
		// When no source contributed anything, null is returned so that no -Djava.library.path is
		// written at all.
		if (sb.length() == 0) {
			DEBUG_LOGGER.trace("no Java native library path for engine {}", creatorInfo.engineName);
			return null;
		}

		// trim off the trailing File.pathSeparatorChar
		sb.setLength(sb.length() - 1);
		
		DEBUG_LOGGER.debug("Java native library path value for {} system property is \"{}\"", JAVA_LIBRARY_PATH, sb.toString());
		return sb.toString();
	}
	
	/**
	 * Generate the native library path environment variable (see 
	 * {@link #getNativeLibraryPathVarName()}) for the engine
	 * 
	 * @param w the KDSWriter to generate to, must not be null, should be set up
	 *  with a config block before calling this method
	 * 
	 * @throws IOException if writing to the KDS file fails
	 */
	private void generateEnvironmentVariables(KDSWriter w) throws IOException {
		
		final String nativeLibPath = generateLDLibraryPath();
		
		if(nativeLibPath != null){
			w.writeConfigBlockStart("environment");
			w.writeMember(getNativeLibraryPathVarName(), nativeLibPath);
			w.writeConfigBlockEnd();
		}
	}
	
	/**
	 * Gathers the native library path environment variable for the engine
	 * @return the native library path environment variable value, null if not set or empty
	 */
	private String generateLDLibraryPath() {
		// This reads the environment of the process generating the file, not of the engine that
		// will later run.
		String ldLibraryPath = System.getenv(getNativeLibraryPathVarName());
		if(BasicUtils.isEmpty(ldLibraryPath)){
			return null;
		}

		DEBUG_LOGGER.trace("found environment variable {}, adding to path as \"{}\"", getNativeLibraryPathVarName(), ldLibraryPath);
		
		StringBuilder sb = new StringBuilder();
		for (String ldLibraryPathElement : ldLibraryPath.split(File.pathSeparator)) {

			// Each element is split on the separator first, so it never contains the separator
			// itself when checked for quoting.
			sb.append(escapeUnescapedQuotes(canonicalizeAndQuote(ldLibraryPathElement, RESERVED_CHARS_PATHLIST_FIELD)));
			sb.append(File.pathSeparatorChar);
		}

		// a value holding only separators has no elements
		if (sb.length() == 0) {
			return null;
		}

		// trim off the trailing File.pathSeparatorChar
		sb.setLength(sb.length() - 1);
		
		return sb.toString();
	}
	
	/**
	 * Escape any unescaped quotes in the supplied string.
	 * 
	 * @param value the string to escape quotes in, won't be null
	 * 
	 * @return the same value or an escaped one if quotes were found
	 */
	private String escapeUnescapedQuotes(String value) {
		String escapedValue;
		
		// Quotes are escaped only when the value holds no already-escaped quote. A value that
		// mixes escaped and unescaped quotes is returned unchanged.
		if (value.contains("\"") && !value.contains("\\\"")) {
			escapedValue = value.replace("\"", "\\\"");
		} else {
			escapedValue = value;
		}
		
		return escapedValue;
	}


	
	/**
	 * Get the fully qualified name of the KDS to use for (modify or create) an 
	 * engine present in an engines folder
	 * 
	 * @param enginesFolder the fully qualified name of an engines folder, must 
	 *  not be null
	 * 
	 * @param engineName the name of the engine, must not be null
	 * 
	 * @return the fully qualified name of the KDS file, always ends in {@value #KDS_SUFFIX}, never null
	 */
	protected static Path getKDSFilePath(Path enginesFolder, String engineName) {
		BasicUtils.assertNotNull("enginesFolder", enginesFolder);
		BasicUtils.assertNotNull("engineName", engineName);
		
		// For example, engines folder /x/engines with engine e1 gives /x/engines/e1/engine.kds.
		return enginesFolder.resolve(engineName).resolve(KDS_PREFIX + KDS_SUFFIX);
	}

	/**
	 * Get the fully qualified name of the KDS to use for (modify or create) an 
	 * engine data area present in an engines folder
	 * 
	 * @param engineDataArea the engine data area that holds the KDS file, must not be null
	 * 
	 * @return the fully qualified name of the KDS file, always ends in {@value #KDS_SUFFIX}, never null
	 */
	protected static Path getKDSFilePath(Path engineDataArea) {
		BasicUtils.assertNotNull("engineDataArea", engineDataArea);

		// For example, data area /x/engines/e1 gives /x/engines/e1/engine.kds.
		return engineDataArea.resolve(KDS_PREFIX + KDS_SUFFIX);
	}

	/**
	 * Canonicalize the supplied string, which is assumed to represent a valid 
	 * path, and escape it if it is/has reserved characters
	 * 
	 * @param pathStr the path, must not be null
	 * 
	 * @param reservedChars the reserved characters to check for to determine if the path should be contained in quotes, must not be null
	 * 
	 * @return a canonicalized version of the supplied path, possibly escaped/quoted, never null
	 */
	public static String canonicalizeAndQuote(String pathStr, char[] reservedChars) {
		return toQuotedPathIfReservedChars(FileUtils.toForwardSlashPath(pathStr), reservedChars);
	}

	/**
	 * Canonicalize the supplied string, which is assumed to represent a valid 
	 * path, and escape it if it is/has reserved characters
	 * 
	 * @param p the path, must not be null
	 * 
	 * @param reservedChars the reserved characters to check for to determine if the path should be contained in quotes, must not be null
	 * 
	 * @return a canonicalized version of the supplied path, possibly escaped/quoted, never null
	 */
	public static String canonicalizeAndQuote(Path p, char[] reservedChars) {
		return toQuotedPathIfReservedChars(FileUtils.toForwardSlashPath(p), reservedChars);
	}
	
	/**
	 * Takes a path string and makes sure it is a legal value for the path
	 * lists that we interact with (typically class paths, native library paths or
	 * the PATH). This means it must be quoted if it includes any of the supplied
	 * reserved characters.
	 * 
	 * @param path the path, must not be null
	 * 
	 * @param reservedChars the reserved characters to check for to determine if the path should be contained in quotes, must not be null
	 * 
	 * @return a legal path, possibly escaped, that is contained in quotes when needed, never null
	 */
	private static String toQuotedPathIfReservedChars(String path, char[] reservedChars) {
		boolean needsQuotes = false;
		for (char c : reservedChars) {
			if (path.indexOf(c) != -1) {
				needsQuotes = true;
				break;
			}
		}
		
		if (needsQuotes) {
			// The quotes are backslash-escaped because these values end up inside a double-quoted
			// KDS string. extractSystemProperty uses this same \" sequence as its quote when
			// parsing the file back.
			return "\\\"" + path + "\\\"";
		}
		
		return path;
	}

	/**
	 * Get the appropriate name of the environment variable for a native library
	 * load path. This is OS specific.
	 *  
	 * @return the appropriate name of the environment variable for native library 
	 *  load path, never null
	 */
	public static String getNativeLibraryPathVarName() {
		String osCode = BasicUtils.getDTMOSCode();
		
		// Both macOS codes map to DYLD_LIBRARY_PATH and Windows maps to PATH. Any other code,
		// including an unrecognised one, falls through to LD_LIBRARY_PATH.
		if(osCode.equals("macos_x86_64") || osCode.equals("osx_x86_64")){
			
			return DYLD_LIBRARY_PATH;
		}
		else if(osCode.equals("windows_x86_64")){
			
			return PATH;
		}
		else {
			// LD_LIBRARY_PATH is generic path for both Linux and unknown OS
			return LD_LIBRARY_PATH;
		}
	}

	/**
	 * Parse the supplied KDS file and extract the properties from it that can be 
	 * written to and from.
	 *  
	 * @param kdsFilePath the fully qualified name of a KDS file, must not be null
	 * 
	 * @return the extracted information, will not be null
	 * 
	 * @throws IOException in case of an I/O problem
	 */
	protected static CreatorInfo parseKDSFile(Path kdsFilePath) throws IOException {
		try(BufferedReader reader = Files.newBufferedReader(kdsFilePath)) {
			return parseKDSFile(reader);
		}
	}
	
	/**
	 * Parse the KDS file from the supplied buffered reader and extract the properties from it 
	 * that can be read and written to.
	 *  
	 * @param reader the buffered reader reading the KDS file, must not be null
	 * 
	 * @return the extracted information, will not be null
	 * 
	 * @throws IOException in case of an I/O problem
	 */
	static CreatorInfo parseKDSFile(BufferedReader reader) throws IOException {
		CreatorInfo info = new CreatorInfo();
		
		String l;
		while ((l = reader.readLine()) != null) {
			// Only the first matching variable in the else-if chain is taken from each line. A
			// match needs the exact "<name> = " spacing that KDSWriter output is expected to have.
			if (l.contains(makeKDSVariableStartSequence(ARCHIVE_CLASS_PATH_VAR_NAME))) {
				info.archiveContributedJavaClassPath = extractKDSVariable(l, ARCHIVE_CLASS_PATH_VAR_NAME);
				
				continue;
			} else if (l.contains(makeKDSVariableStartSequence(ARCHIVE_NATIVE_LIBRARY_PATH_VAR_NAME))) {
				info.archiveContributedNativeLibraryPath = extractKDSVariable(l, ARCHIVE_NATIVE_LIBRARY_PATH_VAR_NAME);
				
				continue;
			} else if (l.contains(makeKDSVariableStartSequence(JVM_NAME_VAR_NAME))) {
				info.engineName = extractKDSVariable(l, JVM_NAME_VAR_NAME);
				
				continue;
			} else if (l.contains(makeKDSVariableStartSequence(BUILD_TYPE_VAR_NAME))) {
				info.buildType = extractKDSVariable(l, BUILD_TYPE_VAR_NAME);
				
				continue;
			} else if (l.contains(makeKDSVariableStartSequence(MAIN_METHOD_VAR_NAME))) {
				info.mainMethodName = extractKDSVariable(l, MAIN_METHOD_VAR_NAME);
				
				continue;
			} else if (l.contains(makeKDSVariableStartSequence(VM_OPTIONS_VAR_NAME))) {
				// The engine data area and fragment fields are not separate KDS variables. They
				// are recovered from the -D properties inside the vmOptions value.
				String vmOptions = extractKDSVariable(l, VM_OPTIONS_VAR_NAME);
				if (vmOptions != null) {
					if (vmOptions.contains(makeSystemPropertyStartSequence("com.tibco.ep.dtm.engine.data.area"))) {
						String s = extractSystemProperty(vmOptions, "com.tibco.ep.dtm.engine.data.area");
						if (s != null) {
							info.engineInstanceFolder = Paths.get(s);
						}
					}
					
					if (vmOptions.contains(makeSystemPropertyStartSequence("com.tibco.ep.dtm.fragment.identifier"))) {
						info.fragmentID = extractSystemProperty(vmOptions, "com.tibco.ep.dtm.fragment.identifier");
					}
					
					if (vmOptions.contains(makeSystemPropertyStartSequence("com.tibco.ep.dtm.fragment.type"))) {
						info.fragmentType = extractSystemProperty(vmOptions, "com.tibco.ep.dtm.fragment.type");
					}
					
					if (vmOptions.contains(makeSystemPropertyStartSequence("com.tibco.ep.dtm.fragment.version"))) {
						info.fragmentVersion = extractSystemProperty(vmOptions, "com.tibco.ep.dtm.fragment.version");
					}
				}
			}
		}
		
		return info;
	}
	
	/**
	 * Extract the value of the named variable from the supplied line
	 * 
	 * @param line the line to extract from
	 * 
	 * @param varName the name of the variable to extract the value for
	 * 
	 * @return the extracted value or null if it is not a line for the supplied 
	 *  variable name as determined by the presence of {@code <varName> = "<value>";}
	 */
	private static String extractKDSVariable(String line, String varName) {
		// KDS variables end at ';' and are quoted with plain double quotes.
		return extractValue(line, makeKDSVariableStartSequence(varName), ';', "\"");
	}

	/**
	 * Create the required prefix that signals that the interesting portion of 
	 * this line follows
	 * 
	 * @param varName the name of the variable, must not be null
	 * 
	 * @return the required sequence, never null
	 */
	private static String makeKDSVariableStartSequence(String varName) {
		return varName + " = ";
	}

	/**
	 * Extract the value of the named system property from the supplied line
	 * 
	 * @param line the line to extract from
	 * 
	 * @param propName the name of the system property to extract the value for
	 * 
	 * @return the extracted value or null if it is not a match
	 */
	private static String extractSystemProperty(String line, String propName) {
		// System properties inside vmOptions end at a space and are quoted with backslash-escaped
		// quotes.
		return extractValue(line, makeSystemPropertyStartSequence(propName), ' ', "\\\"");
	}

	/**
	 * Create the required prefix that signals that the interesting portion of 
	 * this line follows
	 * 
	 * @param propName the name of the system property, must not be null
	 * 
	 * @return the required sequence, never null
	 */
	private static String makeSystemPropertyStartSequence(String propName) {
		return String.format("-D%s=", propName);
	}
	
	/**
	 * Extract the value following the start sequence from the supplied line, this value
	 * must be a single line string value that is terminated by {@code endChar} (such as
	 * a space or a ";") or by the end of the line
	 * 
	 * @param line the line to extract from
	 * 
	 * @param startSequence the start sequence that signals where the value to extract starts, must not be null
	 * 
	 * @param endChar the character that signals that the value has ended, occurrences within quotes will not be considered
	 * 
	 * @param quoteSequence the sequence of quote characters signaling that the value is a string literal
	 * 
	 * @return the extracted value, without surrounding quotes, or null if the start 
	 *  sequence is not present or the value is empty
	 */
	private static String extractValue(String line, String startSequence, char endChar, String quoteSequence) {
		int start = line.indexOf(startSequence);
		// No start sequence on the line means no value, which is returned as null.
		if (start < 0) {
			return null;
		}
		
		start += startSequence.length();
		int quoteLen = quoteSequence.length();
		
		// Checking the escaped form before the plain quote keeps an escaped quote from toggling
		// the quoting state. For KDS variables this is \" and for system properties it is \\\".
		String escapedQuoteSequence = "\\" + quoteSequence;
		int escapedQuoteLen = escapedQuoteSequence.length();
		
		// search through the line to find the end of the value, taking quoting (or lack thereof) into account
		int end = start;
		boolean quoting = false;
		while (end < line.length()) {
			if (line.regionMatches(end, escapedQuoteSequence, 0, escapedQuoteLen)) {
				// skip over escaped quote
				end += escapedQuoteLen;
				continue;
			}

			if (line.regionMatches(end, quoteSequence, 0, quoteLen)) {
				// toggle quoting
				quoting = !quoting;
				end += quoteLen;
				continue;
			}
			
			// An end character inside a quoted region does not end the value. For example, a path
			// containing a space inside \"...\" in vmOptions is kept whole.
			if (line.charAt(end) == endChar && !quoting) {
				break;
			}

			end++;
		}
		
		// remove the string quotes, if they appear to be present
		if (end - start >= 2 * quoteLen
				&& line.regionMatches(start, quoteSequence, 0, quoteLen)
				&& line.regionMatches(end - quoteLen, quoteSequence, 0, quoteLen)) {
			start += quoteLen;
			end -= quoteLen;
		}
		
		// An empty value such as x = ""; yields null rather than an empty string.
		if (start == end) {
			return null;
		}
		
		return line.substring(start, end);
	}
}
