/*
 * Builds the settings for a Java engine from the engine's fragment metadata and an ordered list of
 * engine configurations, and passes them to the JavaEngineConfigCreator superclass. create then
 * writes the result to the KDS file path derived from the engine instance folder. Scheduler and
 * shutdown settings, JVM arguments and system properties are read in list order: later scalar
 * settings replace earlier ones and JVM arguments accumulate. Native library and class path
 * entries from the configs are gathered in reverse list order. The fragment's own native and class
 * paths are canonicalized, quoted and joined with the platform path separator.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BootstrapJavaEngineConfigCreator extends JavaEngineConfigCreator {

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(BootstrapJavaEngineConfigCreator.class);

    /**
     * create a BootstrapJavaEngineConfigCreator from an EngineInfo
     *
     * @param engineInfo
     *            engine info
     * @param engineConfigs
     *            engine configurations
     * @param appDefinitionInfo
     *            application definition info (or null)
     * @throws IOException
     *             on I/O failure
     * @throws ConfigException
     *             on configuration failure
     */
    BootstrapJavaEngineConfigCreator(final EngineInfo engineInfo,
                               final List<Config> engineConfigs,
                               final AppDefinitionInfo appDefinitionInfo) throws IOException, ConfigException {
        // The settings are built in a static helper because the superclass constructor call must
        // come first and cannot use instance state.
        super(toCreatorInfo(engineInfo,
                            engineConfigs,
                            appDefinitionInfo));
    }

    private static CreatorInfo toCreatorInfo(final EngineInfo engineInfo,
                                             final List<Config> engineConfigs,
                                             final AppDefinitionInfo appDefinitionInfo) throws IOException, ConfigException {
        // Null engineInfo or engineConfigs fails here; appDefinitionInfo may be null, and
        // buildType then stays null.
        BasicUtils.assertNotNull("engineInfo",
                      engineInfo);
        BasicUtils.assertNotNull("engineConfigs",engineConfigs);
        final CreatorInfo info = new CreatorInfo();
        DEBUG_LOGGER.debug("setting up engine config creator properties for engine \"{}\"",
                           engineInfo.getName());
        info.engineInstanceFolder = engineInfo.getInstanceFolder();
        info.engineName = engineInfo.getName();
        info.fragmentType = engineInfo.getFragmentInfo().getType();
        info.fragmentID = engineInfo.getFragmentInfo().getID();
        info.fragmentVersion = engineInfo.getFragmentInfo().getVersion();
        // Reads the Main-Class attribute of the fragment's jar manifest, which gives null when
        // that attribute is absent.
        info.mainMethodName = engineInfo.getFragmentInfo().getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        info.buildType = appDefinitionInfo == null ? null : appDefinitionInfo.getBuildType();
        for (Config engineConfig : engineConfigs) {
            // A config with a jvm block resets each scheduler and shutdown setting it lacks to
            // null or -1, even if an earlier config set it. For example, schedulerPriority 5 in
            // the first config and a second jvm block without it leave -1.
            if (engineConfig.hasPath("jvm")) {
                if (engineConfig.hasPath("jvm.schedulerPolicy")) {
                    info.jvmSchedulerPolicy = engineConfig.getString("jvm.schedulerPolicy");
                } else {
                    info.jvmSchedulerPolicy = null;
                }
                if (engineConfig.hasPath("jvm.schedulerPriority")) {
                    info.jvmSchedulerPriority = engineConfig.getInt("jvm.schedulerPriority");
                } else {
                    info.jvmSchedulerPriority = -1;
                }
                if (engineConfig.hasPath("jvm.shutdownTimerSeconds")) {
                    info.shutdownTimerSeconds = engineConfig.getInt("jvm.shutdownTimerSeconds");
                } else {
                    info.shutdownTimerSeconds = -1;
                }
            }
            // jvmTuning is read after jvm in the same config, so its values and resets take
            // precedence over jvm there.
            if (engineConfig.hasPath("jvmTuning")) {
                if (engineConfig.hasPath("jvmTuning.schedulerPolicy")) {
                    info.jvmSchedulerPolicy = engineConfig.getString("jvmTuning.schedulerPolicy");
                } else {
                    info.jvmSchedulerPolicy = null;
                }
                if (engineConfig.hasPath("jvmTuning.schedulerPriority")) {
                    info.jvmSchedulerPriority = engineConfig.getInt("jvmTuning.schedulerPriority");
                } else {
                    info.jvmSchedulerPriority = -1;
                }
                if (engineConfig.hasPath("jvmTuning.shutdownTimerSeconds")) {
                    info.shutdownTimerSeconds = engineConfig.getInt("jvmTuning.shutdownTimerSeconds");
                } else {
                    info.shutdownTimerSeconds = -1;
                }
            }
            if (engineConfig.hasPath("jvmArgs")) {
                // JVM arguments from every config are appended in list order, never replaced.
                info.jvmArgs.addAll(engineConfig.getStringList("jvmArgs"));
            }
            if (engineConfig.hasPath("systemProperties")) {
                final Config propsConfig = engineConfig.getObject("systemProperties").toConfig();
                // Properties are visited in the order given by predictableOrder, and each value
                // must unwrap to a String or the cast throws ClassCastException.
                for (Map.Entry<String,ConfigValue> propEnt : BasicUtils.predictableOrder(propsConfig.root()).entrySet()) {
                    info.systemProperties.put(propEnt.getKey(),
                                              (String)propEnt.getValue().unwrapped());
                }
            }
        }
        // A copy is reversed so the caller's list keeps its order; entries from the last config
        // come first in the resulting paths.
        final List<Config> reversedConfigs = new ArrayList<>(engineConfigs);
        Collections.reverse(reversedConfigs);
        for (Config engineConfig : reversedConfigs) {
            // Entries are collected for every OS code that getDTMOSCodes lists, not only the
            // current one.
            for (String osCode : BasicUtils.getDTMOSCodes()) {
                final String path = ConfigUtils.appendToPath("externalNativeLibraryPath",osCode);
                if (engineConfig.hasPath(path)) {
                    for (String externalNativeLibraryPathEntry : engineConfig.getStringList(path)) {
                        DEBUG_LOGGER.trace("adding external native library element \"{}\" for O/S type {}",
                                           externalNativeLibraryPathEntry,
                                           osCode);
                        info.externalNativeLibraryPath.add(externalNativeLibraryPathEntry);
                    }
                }
            }
            if (engineConfig.hasPath("externalClassPath")) {
                for (String externalClassPathEntry : engineConfig.getStringList("externalClassPath")) {
                    DEBUG_LOGGER.trace("external class path element \"{}\"",externalClassPathEntry);
                    info.externalClassPath.add(externalClassPathEntry);
                }
            }
        }
        final StringBuilder sb = new StringBuilder();
        for (Path nativeClassPathEntry : engineInfo.getFragmentInfo().getFullUnpackedNativeLibraryPath()) {
            // Each fragment native entry expands into its platform-specific locations, and each
            // location is followed by a separator that is trimmed after the loop.
            for (Path platformSpecific : NarSupport.getPlatformSpecificLocations(nativeClassPathEntry)) {
                // Native entries are quoted with the property-list reserved set, while class path
                // entries below use the field set.
                String canonicalizedEntry = canonicalizeAndQuote(platformSpecific,
                                                                 RESERVED_CHARS_PATHLIST_PROPERTYLIST);
                DEBUG_LOGGER.trace("adding fragment-provided native library element \"{}\" for O/S type {}",
                                   canonicalizedEntry,
                                   BasicUtils.getDTMOSCode());
                sb.append(canonicalizedEntry);
                sb.append(File.pathSeparatorChar);
            }
        }
        // With no native entries, archiveContributedNativeLibraryPath is left as it was rather
        // than set to an empty string.
        if (sb.length() == 0) {
            DEBUG_LOGGER.trace("no fragment-provided Java native library path");
        } else {
            sb.setLength(sb.length() - 1);
            DEBUG_LOGGER.debug("fragment-provided Java native library path is \"{}\"",
                               sb.toString());
            info.archiveContributedNativeLibraryPath = sb.toString();
        }
        // The builder is reused for the class path, so it is emptied first.
        sb.setLength(0);
        for (Path classPathEntry : engineInfo.getFragmentInfo().getFullResolvedClassPath()) {
            String canonicalizedEntry = canonicalizeAndQuote(classPathEntry,
                                                             RESERVED_CHARS_PATHLIST_FIELD);
            DEBUG_LOGGER.trace("adding fragment-provided Java class path element \"{}\"",
                               canonicalizedEntry);
            sb.append(canonicalizedEntry);
            sb.append(File.pathSeparatorChar);
        }
        // Trims the trailing separator; this needs at least one class path entry, because with
        // none setLength(-1) throws StringIndexOutOfBoundsException.
        sb.setLength(sb.length() - 1);
        DEBUG_LOGGER.debug("fragment-provided Java class path is \"{}\"",
                           sb.toString());
        info.archiveContributedJavaClassPath = sb.toString();
        return info;
    }

    @Override
    protected void create() throws IOException, ValidationException {
        // The target file is derived from the instance folder recorded in the creator info during
        // construction.
        create(getKDSFilePath(getCreatorInfo().engineInstanceFolder));
    } // create
}
