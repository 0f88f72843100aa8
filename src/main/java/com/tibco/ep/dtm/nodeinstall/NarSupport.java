package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class NarSupport {
    static Path getUnpackedNativeArchiveFolderRoot(Path parentFolder, Path subFolder) {
        BasicUtils.assertNotNull("parentFolder", parentFolder);
        BasicUtils.assertNotNull("subFolder", subFolder);

        // For example, parent /a and sub x resolve to /a/native/x.
        return parentFolder.resolve(NATIVE_FOLDER_NAME).resolve(subFolder);
    }

    /**
     * @return a stem name for the folders specific to a platform.
     */
    static String getPlatformStemForThisOS() {
        // Only these four OS codes are supported. Any other code throws an internal error naming
        // os.name, os.arch and the code.
        String osCode = BasicUtils.getDTMOSCode();
        if (osCode.equals("macos_x86_64")) {
            return OSX_STEM;
        } else if (osCode.equals("windows_x86_64")) {
            return WINDOWS_STEM;
        } else if (osCode.equals("linux_x86_64")) {
            return LINUX_STEM;
        } else if (osCode.equals("linux_aarch64")) {
            return LINUX_STEM_AARCH64;
        } else {
            throw new InternalErrorException(MessageFormat.format(NodeInstallMessageBundle.NAR_SUPPORT_UNKNOWN_OS_INFO, System.getProperty("os.name"), System.getProperty("os.arch"), osCode));
        }
    }

    /**
     * The root of the extracted native archive may well contain folders that are specific to a particular platform,
     * as indicated by the directory names in the root "lib" folder, which are of the form "arch-HOSTOS", such as
     * {@code amd64-Linux}  or {@code x86_64-MacOSX}.  This method returns a list of root-relative paths, which are roots
     * in their own right containing various categories of item, e.g. {@code jni}, {@code static} etc.that apply to the
     * specific OS of the currently running dtm.
     *
     * @param unpackedNativeRoot the unpacked root of the native archive.
     * @return A list of immediately usable locations for this platform in the NAR contents (which may be empty).
     * @throws IOException if an I/O error occurs
     */
    static List<Path> getPlatformSpecificLocations(Path unpackedNativeRoot) throws IOException {
        BasicUtils.assertNotNull("unpackedNativeRoot", unpackedNativeRoot);
        // A missing root or a missing lib folder yields an empty list rather than an error.
        if (!Files.isDirectory(unpackedNativeRoot)) {
            return Collections.emptyList();
        }
        Path libFolder = unpackedNativeRoot.resolve(LIB_FOLDER_NAME);
        if (!Files.isDirectory(libFolder)) {
            return Collections.emptyList();
        }

        String wantPlatformContains = getPlatformStemForThisOS();
        List<Path> paths = new ArrayList<>();
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(libFolder)) {
            for (Path entry : dirStream) {
                // This is a substring match, and only the first matching entry is used because of
                // the break below. Directory listing order is not specified, so with several
                // matching folders the chosen one is not fixed. A matching entry that is a plain
                // file makes newDirectoryStream throw an IOException.
                if (entry.getFileName().toString().contains(wantPlatformContains)) {
                    // Found a directory that matches
                    try (DirectoryStream<Path> platformSpecificDirStream = Files.newDirectoryStream(entry)) {
                        for (Path platformSpecificEntry : platformSpecificDirStream) {
                            // Only the jni, shared and static folders are kept; other entries are
                            // ignored. The result follows directory listing order.
                            if (platformSpecificEntry.getFileName().toString().equals(JNI_FOLDER_NAME)
                             || platformSpecificEntry.getFileName().toString().equals(SHARED_FOLDER_NAME)
                             || platformSpecificEntry.getFileName().toString().equals(STATIC_FOLDER_NAME)) {
                                paths.add(platformSpecificEntry);
                            }
                        }
                    }
                    break;
                }
            }
        }

        return paths;
    }

    private static final String JNI_FOLDER_NAME = "jni";
    private static final String LIB_FOLDER_NAME = "lib";
    private static final String LINUX_STEM = "amd64-Linux";
    private static final String LINUX_STEM_AARCH64 = "aarch64-Linux";
    private static final String NATIVE_FOLDER_NAME = "native";
    private static final String OSX_STEM = "x86_64-MacOSX";
    private static final String SHARED_FOLDER_NAME = "shared";
    private static final String STATIC_FOLDER_NAME = "static";
    private static final String WINDOWS_STEM = "Windows";
}
