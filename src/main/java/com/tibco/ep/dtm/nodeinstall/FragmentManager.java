package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Fragment manager. Manages validation, unpacking, and discovery of fragments in a node.
 */
class FragmentManager extends ArchiveManager {

    private final static String FRAGMENT_FOLDER_NAME = "fragments";
    private final static String CONFIG_FILE_SUFFIX = ".conf";

    private final AppArchiveInfo appArchiveInfo;
    private final AppDefinitionInfo appDefinitionInfo;
    private final NodeDeployConfigInfo nodeDeployConfigInfo;
    private final Map<String, FragmentInfo> fragmentInfoMap = new HashMap<>();
    private final Set<String> allowableFragmentIDs;

    /**
     * Construct.
     *
     * @param appFileSystemParams file system params for the application
     * @param appArchiveInfo application archive info
     * @param appDefinitionInfo application definition input file info
     * @param nodeDeployConfigInfo node deploy config info
     */
    FragmentManager(AppFileSystemParams appFileSystemParams, AppArchiveInfo appArchiveInfo,
                    AppDefinitionInfo appDefinitionInfo, NodeDeployConfigInfo nodeDeployConfigInfo) {
        super(appFileSystemParams, appFileSystemParams == null ? null : appFileSystemParams.getAppInstallPath().
            resolve(FRAGMENT_FOLDER_NAME));

        BasicUtils.assertNotNull("appArchiveInfo", appArchiveInfo);
        BasicUtils.assertNotNull("appDefinitionInfo", appDefinitionInfo);
        BasicUtils.assertNotNull("nodeDeployConfigInfo", nodeDeployConfigInfo);
        this.appArchiveInfo = appArchiveInfo;
        this.appDefinitionInfo = appDefinitionInfo;
        this.nodeDeployConfigInfo = nodeDeployConfigInfo;
        allowableFragmentIDs = appDefinitionInfo.getAllowableFragmentIDs(nodeDeployConfigInfo.getNodeType());
    }

    /**
     * Construct fragment info; doesn't unpack fragments.
     *
     * @return the ID --> fragment info map
     * @throws IOException on I/O error
     * @throws ValidationException on fragment structure validation error
     */
    Map<String, FragmentInfo> init() throws IOException, ValidationException {
        // With no archive file the map stays empty. Any node type fragment ID then fails
        // validation as unknown.
        if (getAppFileSystemParams().getAppArchiveFile() != null) {
            try (JarInputStream jarInputStream = new JarInputStream(Files.newInputStream(
                getAppFileSystemParams().getAppArchiveFile()))) {
                initFragmentInfo(jarInputStream, appArchiveInfo);
            }
        }
        // Validation must run before removal. It checks the IDs of every node type against the
        // full map, and removal would drop entries that other node types still refer to.
        validateNodeTypeFragmentIDs();
        removeNonNodeTypeFragmentInfo();
        return fragmentInfoMap;
    }

    // initFragmentInfo - populate state from fragment and dependent fragment metadata, on a DFS traversal of the app
    // and dependency archive topology. Since this function has a side effect of filling in the fragmentInfoMap,
    // it also tracks the list of dependent fragment info (by ID) and returns it so it can be assigned to the
    // dependentFragments member of a fragment info if desired. This function can be called recursively; the
    // fragmentInfoMap serves as an accumulator for the topology; dependent archive metadata is added to this map as
    // the function recurses.
    private List<FragmentInfo> initFragmentInfo(JarInputStream jarInputStream, ArchiveInfo owningInfo)
        throws IOException, ValidationException {
        getLogger().trace("initializing fragment state from {}", owningInfo.getSourceDesc());
        List<FragmentInfo> dependentFragmentInfoList = new ArrayList<>();
        Set<String> metaDataFragmentLocations = new HashSet<>(Arrays.asList(owningInfo.getFragmentLocations()));
        JarEntry ent;
        while ((ent = jarInputStream.getNextJarEntry()) != null) {
            if (!metaDataFragmentLocations.contains(ent.getName())) {
                getLogger().trace("ignoring non-fragment entry {}", ent.getName());
                continue;
            } else {
                // Each location counts once. A second entry with the same name is then treated as
                // a non-fragment entry and skipped.
                metaDataFragmentLocations.remove(ent.getName());
            }
            // this is a fragment, iterate into it to find its dependent fragments - that's what we are computing here:
            // find the transitive closure of fragments in the archive, and fill in the fragmentInfoMap with them
            JarInputStream depJarStream = new JarInputStream(jarInputStream);
            Manifest manifest = depJarStream.getManifest();
            if (manifest == null) {
                // Closing here also closes the enclosing archive stream, which is abandoned anyway
                // once the exception propagates.
                depJarStream.close();
                throw new ValidationException(MessageFormat.format(
                    NodeInstallMessageBundle.ARCHIVE_MANAGER_NO_MANIFEST, ent.getName()));
            }
            FragmentInfo fragmentInfo = new FragmentInfo(ent.getName(), manifest, owningInfo, appArchiveInfo);
            getLogger().trace("created state for fragment {}", fragmentInfo);
            // A second copy of an ID is accepted only at the same location, where it is taken to
            // be the same nested archive reached through another dependency. The same ID at a
            // different location fails, and the message names both sources.
            if (fragmentInfoMap.containsKey(fragmentInfo.getID())) {
                // don't allow fragments with the same ID to appear in multiple locations - we assume the same archive
                // was included in multiple dependencies at the same location
                if (!fragmentInfo.getLocation().equals(fragmentInfoMap.get(fragmentInfo.getID()).getLocation())) {
                    depJarStream.close();
                    String existingSourceDesc = fragmentInfoMap.get(fragmentInfo.getID()).getSourceDesc();
                    String incomingSourceDesc = fragmentInfo.getSourceDesc();
                    throw new ValidationException(MessageFormat.format(
                        NodeInstallMessageBundle.FRAGMENT_MANAGER_FRAGMENT_LOCATION_MISMATCH, fragmentInfo.getID(),
                        existingSourceDesc, incomingSourceDesc));
                }
                // discard the newly created fragment - it's already in the map, but add owner info for this archive,
                // so if this fragment is exclusively associated with the node type fragment we'll find out
                fragmentInfo = fragmentInfoMap.get(fragmentInfo.getID());
                // Records each archive that includes this fragment. isOwnedByApplication relies on
                // that set.
                if (!fragmentInfo.getOwningArchiveInfo().contains(owningInfo)) {
                    fragmentInfo.getOwningArchiveInfo().add(owningInfo);
                }
            } else {
                fragmentInfoMap.put(fragmentInfo.getID(), fragmentInfo);
            }
            // The nested stream reads the current entry of the enclosing stream, so the recursion
            // must finish before the next getNextJarEntry. It is closed only on the failure paths,
            // because closing it also closes the enclosing stream. A duplicate is walked again,
            // and its dependent list is replaced by the list this walk produces.
            fragmentInfo.setDependentFragments(initFragmentInfo(depJarStream, fragmentInfo));
            dependentFragmentInfoList.add(fragmentInfo);
        }
        // make sure all fragment locations in the metadata were found in the archive
        if (metaDataFragmentLocations.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String metaDataFragmentLocation : metaDataFragmentLocations) {
                sb.append('"');
                sb.append(metaDataFragmentLocation);
                sb.append("\", ");
            }
            // Drops the trailing ", ". For a and b the text becomes "a", "b" in quotes.
            sb.setLength(sb.length() - 2);
            throw new ValidationException(MessageFormat.format(
                NodeInstallMessageBundle.FRAGMENT_MANAGER_UNKNOWN_FRAGMENT_IDS, owningInfo.getSourceDesc(),
                sb.toString()));
        }

        getLogger().trace("initialized fragment state from {}, dependent fragment list is {}", owningInfo.
            getSourceDesc(), dependentFragmentInfoList);
        return dependentFragmentInfoList;
    }

    // Make sure that fragments with IDs specified as allowable fragments for this node type exist in the application;
    // fail if not.
    // Also make sure that the allowable fragments IDs are top-level application fragments; that is, they were NOT
    // library fragments exported by dependencies of the top-level application.
    private void validateNodeTypeFragmentIDs() throws ValidationException {
        StringBuilder errorBuffer = new StringBuilder();
        for (Map.Entry<String, Set<String>> ent : appDefinitionInfo.getAllNodeTypeFragmentIDs().entrySet()) {
            String nodeType = ent.getKey();
            Set<String> currentNodeTypeFragmentIDs = ent.getValue();
            if (currentNodeTypeFragmentIDs == null) {
                continue; // no additional fragments from this node type
            }
            StringBuilder currentUnknownIDs = new StringBuilder();
            StringBuilder currentNonTopLevelIDs = new StringBuilder();
            for (String nodeTypeFragmentID : currentNodeTypeFragmentIDs) {
                FragmentInfo candidate = fragmentInfoMap.get(nodeTypeFragmentID);
                if (candidate == null) {
                    currentUnknownIDs.append('"');
                    currentUnknownIDs.append(nodeTypeFragmentID);
                    currentUnknownIDs.append("\", ");
                } else if (!candidate.isOwnedByApplication()) {
                    currentNonTopLevelIDs.append('"');
                    currentNonTopLevelIDs.append(nodeTypeFragmentID);
                    currentNonTopLevelIDs.append("\", ");
                }
            }
            // A non-empty buffer always ends in quote, comma, space, so "> 2" just means at least
            // one ID was appended.
            if (currentUnknownIDs.length() > 2) {
                currentUnknownIDs.setLength(currentUnknownIDs.length() - 2);
                errorBuffer.append(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_MANAGER_UNKNOWN_FRAGMENT_ID,
                    currentUnknownIDs, nodeType));
                errorBuffer.append(", ");
            }
            if (currentNonTopLevelIDs.length() > 2) {
                currentNonTopLevelIDs.setLength(currentNonTopLevelIDs.length() - 2);
                errorBuffer.append(MessageFormat.format(
                    NodeInstallMessageBundle.FRAGMENT_MANAGER_NON_TOP_LEVEL_FRAGMENT_ID, currentNonTopLevelIDs,
                    nodeType));
                errorBuffer.append(", ");
            }
        }
        if (errorBuffer.length() > 2) {
            errorBuffer.setLength(errorBuffer.length() - 2);
            throw new ValidationException(MessageFormat.format(
                NodeInstallMessageBundle.FRAGMENT_MANAGER_INVALID_FRAGMENT_IDS, getAppFileSystemParams().
                getAppArchiveFile(), errorBuffer.toString()));
        }
    }

    // Remove info for all fragment archives not rolled up under top-level application or under node type allowed
    // fragment IDs; their configuration and fragments are never installed. If there are no node type allowed fragment
    // IDs, all fragments in the app are retained, and every top-level application fragment is runnable by an engine, so
    // no fragment info is removed by this method.
    private void removeNonNodeTypeFragmentInfo() {
        // Null means no node type restriction. An empty set is different: the closure is then
        // empty and every entry is removed.
        if (allowableFragmentIDs == null) {
            getLogger().trace("no node type, all fragments permitted");
            // mark any fragment that's not hidden by a dependency library as runnable
            for (FragmentInfo fragmentInfo : fragmentInfoMap.values()) {
                if (fragmentInfo.isOwnedByApplication()) {
                    fragmentInfo.setRunnableByEngine(true);
                    getLogger().trace("fragment {} is owned by the application, so can be run by an engine",
                        fragmentInfo);
                }
            }
            return;
        }

        getLogger().trace("removing all fragments not rooted at node type \"{}\"", nodeDeployConfigInfo.getNodeType());
        Set<String> fragmentIDClosure = new HashSet<>();
        for (String nodeTypeFragmentID : allowableFragmentIDs) {
            FragmentInfo fragmentInfo = fragmentInfoMap.get(nodeTypeFragmentID);
            // Every allowable ID is expected to be in the map at this point. init runs validation
            // first for that reason, and a missing ID would give null here.
            fragmentInfo.setRunnableByEngine(true);
            addMeAndMyDependentFragments(fragmentIDClosure, fragmentInfo);
            getLogger().
                trace("fragment {} is a node type member and owned by the application, so can be run by an engine",
                    fragmentInfo);
        }
        getLogger().trace("closure of allowable fragment IDs for node type is {}", fragmentIDClosure);
        // remove all fragment info except fragments in the transitive closure of the IDs for this node type, which
        // we have computed.
        Iterator<String> i = fragmentInfoMap.keySet().iterator();
        while (i.hasNext()) {
            String fragmentID = i.next();
            if (!fragmentIDClosure.contains(fragmentID)) {
                getLogger().trace(
                    "removing fragment ID {} from info map, not in closure of allowable fragment IDs for node type",
                    fragmentID);
                i.remove();
            }
        }
    }

    private void addMeAndMyDependentFragments(Set<String> closureIDs, FragmentInfo fragmentInfo) {
        // The visited check stops the walk on shared dependencies and on cycles between fragments.
        if (closureIDs.contains(fragmentInfo.getID())) {
            return;
        }
        closureIDs.add(fragmentInfo.getID());
        for (FragmentInfo dependentFragmentInfo : fragmentInfo.getDependentFragments()) {
            addMeAndMyDependentFragments(closureIDs, dependentFragmentInfo);
        }
    }

    /**
     * Load configuration and unpack fragment archive.
     *
     * @param engineInfoMap map from engine name to engine info
     * @throws IOException on I/O error
     * @throws ConfigException on configuration file error
     * @throws ValidationException on validation error in the fragment archive
     */
    void loadConfigsAndUnpack(Map<String, EngineInfo> engineInfoMap)
        throws IOException, ConfigException, ValidationException {
        try {
            // createDirectory fails if the folder already exists or its parent is missing. That
            // IOException also goes through failCleanup.
            Files.createDirectory(getStatePath());
            if (getAppFileSystemParams().getAppArchiveFile() != null) {
                getLogger().trace("unpacking fragment archives in {} to {}",
                    getAppFileSystemParams().getAppArchiveFile(), getStatePath());
                Set<String> seenIDs = new HashSet<>();
                try (JarFile jarFile = new JarFile(getAppFileSystemParams().getAppArchiveFile().toFile())) {
                    for (String fragmentLocation : appArchiveInfo.getFragmentLocations()) {
                        JarEntry ent = jarFile.getJarEntry(fragmentLocation);
                        // if there is no fragment info here, it's because none of my engines use this fragment; ignore
                        FragmentInfo fragmentInfo = getFragmentInfoWithLocation(fragmentLocation);
                        if (fragmentInfo != null) {
                            try (InputStream is = jarFile.getInputStream(ent)) {
                                unpackFragment(is, fragmentInfo, seenIDs);
                            }
                        } else {
                            getLogger().trace(
                                "ignoring fragment at {}, not part of this node's type's fragment list",
                                fragmentLocation);
                        }
                    }
                }
                getLogger().trace("unpacked fragment archives");
                addConfigFiles(engineInfoMap);
            }
        } catch (IOException | ConfigException | ValidationException e) {
            // clean up everything when there is a failure
            failCleanup();
            throw e;
        }
    }

    // unpack a fragment; may be app, library, or dependency library fragment;
    // also (of necessity) unpacks fragments contained in the archive
    private void unpackFragment(InputStream is, FragmentInfo fragmentInfo, Set<String> seenIDs)
        throws IOException, ConfigException, ValidationException {
        // A fragment nested in several archives is unpacked once, at its first occurrence, into a
        // single folder named by its ID.
        if (seenIDs.contains(fragmentInfo.getID())) {
            getLogger().trace("ignoring fragment {}, already unpacked", fragmentInfo.getID());
            return;
        } else {
            seenIDs.add(fragmentInfo.getID());
        }
        // The ID becomes a folder name. resolveWithin rejects IDs that would climb out of the
        // fragments folder.
        fragmentInfo.setFragmentFolder(resolveWithin(getStatePath(), fragmentInfo.getID()));
        getLogger().trace("unpacking fragment {} to {}", fragmentInfo.getID(), fragmentInfo.getFragmentFolder());
        Files.createDirectories(fragmentInfo.getFragmentFolder());
        JarInputStream jarInputStream = new JarInputStream(is);
        JarEntry jarEntry;
        while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
            FragmentInfo dependentFragmentInfo;
            // A nested fragment goes to its own folder and not into this one. The recursive call
            // consumes that entry from the shared stream, and the loop then carries on with the
            // next entry.
            if ((dependentFragmentInfo = getFragmentInfoWithLocation(jarEntry.getName())) != null) {
                unpackFragment(jarInputStream, dependentFragmentInfo, seenIDs);
                continue;
            }
            Path targetFile = resolveWithin(fragmentInfo.getFragmentFolder(), jarEntry.getName());
            if (jarEntry.isDirectory()) {
                // create directory entries, including any missing parents
                getLogger().trace("creating directory {}", targetFile);
                Files.createDirectories(targetFile);
            } else {
                // more paranoia
                Path parentFile = targetFile.getParent();
                // Checked only when assertions are enabled. resolveWithin keeps targetFile below
                // the fragment folder, so a parent exists.
                assert (parentFile != null);
                getLogger().trace("creating file {}", targetFile);
                Files.createDirectories(parentFile);
                try (OutputStream os = Files.newOutputStream(targetFile)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the current entry. The loop therefore copies
                    // exactly one entry and leaves the stream positioned for getNextJarEntry.
                    while ((n = jarInputStream.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }

        // unpack native libraries of the fragment
        fragmentInfo.setUnpackedNativeLibraryPath(unpackNative(fragmentInfo.getNativeLibraryPath(),
            fragmentInfo.getFragmentFolder(),
            getAppFileSystemParams().getAppInstallPath().relativize(fragmentInfo.getFragmentFolder())));

        // Archive files have their classpaths relative to the archive root; resolve them against the unpacked
        // fragment folder.
        Path[] resolvedClassPath = createResolvedClassPath(fragmentInfo.getClassPath(),
            fragmentInfo.getFragmentFolder());
        getLogger().trace("unpacked fragment archive, resolved archive class path is {}", (Object[]) resolvedClassPath);
        fragmentInfo.setResolvedClassPath(resolvedClassPath);
    }

    // resolve a name against a base folder, requiring the result to stay inside that folder
    private static Path resolveWithin(Path baseFolder, String name) throws ValidationException {
        // Both paths are normalized before the check. For example, base /x/fragments/a with name
        // "../../y" resolves to /x/y and fails. startsWith compares whole path components, so
        // /x/fragmentsX does not match /x/fragments.
        Path normalizedBase = baseFolder.toAbsolutePath().normalize();
        Path resolved = normalizedBase.resolve(name).normalize();
        if (!resolved.startsWith(normalizedBase)) {
            throw new ValidationException("entry \"" + name + "\" resolves outside of folder " + baseFolder);
        }
        // The returned path keeps the caller's base form, relative or absolute, and not the
        // normalized one.
        return baseFolder.resolve(name);
    }

    /**
     * Linear scan that returns the first fragment whose location equals the argument, or null when
     * only removed fragments had that location.
     */
    private FragmentInfo getFragmentInfoWithLocation(String wantFragmentLocation) {
        for (FragmentInfo fragmentInfo : fragmentInfoMap.values()) {
            if (fragmentInfo.getLocation().equals(wantFragmentLocation)) {
                return fragmentInfo;
            }
        }
        return null;
    }

    private void addConfigFiles(Map<String, EngineInfo> engineInfoMap)
        throws IOException, ValidationException, ConfigException {
        // The substitution variables are loaded once and shared by every config instance of every
        // fragment.
        Properties svars = ConfigInstanceInfo.loadSvars(
            BasicUtils.getDefaultProperties(getAppFileSystemParams().getNodeName()),
            getAppFileSystemParams().getSvarsFile(), getAppFileSystemParams().getSvars());
        for (FragmentInfo fragmentInfo : fragmentInfoMap.values()) {
            // Only fragments marked runnable contribute configs. A dependency's configs arrive
            // through the class path of a runnable fragment.
            if (fragmentInfo.isRunnableByEngine()) {
                getLogger().trace("loading configs on class path of top-level fragment archive at {}",
                    fragmentInfo.getSourceDesc());
                Path[] classPath = fragmentInfo.getFragmentAndDependenciesResolvedClassPath();
                // process configs in reverse order - lowest places in the class path are leaf dependencies and
                // inserted into the list first
                for (int i = classPath.length - 1; i >= 0; i--) {
                    Path classPathElt = classPath[i];
                    addConfigFiles(fragmentInfo.getConfigInstanceInfoList(),
                        classPathElt, svars, fragmentInfo.getFragmentFolder(), fragmentInfo.getSourceDesc(),
                        getEngineNamesForFragment(engineInfoMap, fragmentInfo.getID()));
                }
                getLogger().trace("sorted fragment archive configuration list is {}",
                    fragmentInfo.getConfigInstanceInfoList());
            } else {
                getLogger().trace("ignoring configs on class path of dependent fragment archive at {}",
                    fragmentInfo.getSourceDesc());
            }
        }
    }

    private void addConfigFiles(List<ConfigInstanceInfo> configInfoList, Path classPathElement, Properties svars,
                                Path rootFolder, String sourceDesc, Set<String> engineNames)
        throws IOException, ValidationException, ConfigException {
        getLogger().trace("loading configs on archive class path element {}", classPathElement);
        // A jar or missing class path element is skipped. Only folders are scanned for configs.
        if (Files.isDirectory(classPathElement)) {
            // use a TreeSet to process config files sorted by path
            Set<Path> sortedConfigs = new TreeSet<>();
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(classPathElement)) {
                for (Path entry : dirStream) {
                    if (entry.toString().endsWith(CONFIG_FILE_SUFFIX)) {
                        sortedConfigs.add(entry);
                        getLogger().trace("entry {} is in class path element {}", entry, classPathElement);
                    }
                }
            }
            for (Path configFile : sortedConfigs) {
                StringBuilder sourceDescBuilder = new StringBuilder();
                sourceDescBuilder.append(sourceDesc);
                sourceDescBuilder.append(':');
                // The source description looks like "<fragment source>:<path relative to the
                // fragment folder>", with forward slashes on every platform.
                sourceDescBuilder.append(FileUtils.toForwardSlashPath(rootFolder.relativize(configFile)));
                configInfoList.add(new ConfigInstanceInfo(configFile, svars, sourceDescBuilder.toString(),
                    getAppFileSystemParams().isBootstrap(), engineNames));
            }
        } else {
            getLogger().trace("ignoring class path element {}, not a directory", classPathElement);
        }
    }

    private Set<String> getEngineNamesForFragment(Map<String, EngineInfo> engineInfoMap, String fragmentID) {
        Set<String> engineNames = new HashSet<>();
        for (EngineInfo engineInfo : engineInfoMap.values()) {
            // Only engines whose own fragment is exactly this ID are included. Engines of
            // fragments that depend on it are not.
            if (engineInfo.getFragmentInfo().getID().equals(fragmentID)) {
                engineNames.add(engineInfo.getName());
            }
        }
        return engineNames;
    }
}
