// Stand-in for the maker's HOCON utility library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * File and manifest helpers.
 */
public class FileUtils {

    /**
     * Require an existing regular file.
     *
     * @param path the path
     * @throws ValidationException if it is not one
     */
    public static void validateFilePath(Path path) throws ValidationException {
        if (!Files.isRegularFile(path)) {
            throw new ValidationException("file " + path + " does not exist or is not a regular file");
        }
    }

    /**
     * Require an existing folder.
     *
     * @param path the path
     * @throws ValidationException if it is not one
     */
    public static void validateFolderPath(Path path) throws ValidationException {
        if (!Files.isDirectory(path)) {
            throw new ValidationException("folder " + path + " does not exist or is not a folder");
        }
    }

    /**
     * Delete a file, or a folder and everything under it.
     *
     * @param path the path
     * @throws IOException if something cannot be deleted
     */
    public static void removeAll(Path path) throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Get a path list from a main attribute of a manifest.
     *
     * @param manifest the manifest
     * @param attribute the attribute name
     * @return the white-space separated elements; empty when the attribute is absent
     */
    public static String[] getManifestPath(Manifest manifest, String attribute) {
        String value = manifest.getMainAttributes().getValue(attribute);
        if (value == null || value.trim().isEmpty()) {
            return new String[0];
        }
        return value.trim().split("\\s+");
    }

    /**
     * Get the class path of a manifest.
     *
     * @param manifest the manifest
     * @return the class path elements; empty when there is none
     */
    public static String[] getManifestClassPath(Manifest manifest) {
        return getManifestPath(manifest, Attributes.Name.CLASS_PATH.toString());
    }

    /**
     * Render a path with forward slashes.
     *
     * @param path the path
     * @return the path text with each backslash turned into a slash
     */
    public static String toForwardSlashPath(Path path) {
        return toForwardSlashPath(path.toString());
    }

    /**
     * Render a path with forward slashes.
     *
     * @param path the path text
     * @return the path text with each backslash turned into a slash
     */
    public static String toForwardSlashPath(String path) {
        return path.replace('\\', '/');
    }
}
