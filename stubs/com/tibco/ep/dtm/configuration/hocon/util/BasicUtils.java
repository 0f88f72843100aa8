// Stand-in for the maker's HOCON utility library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.ConfigUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Small helpers shared by the configuration code.
 */
public class BasicUtils {

    /** Name of the built-in substitution variable holding the node name */
    private static final String NODE_NAME_SVAR = "EP_NODE_NAME";

    /**
     * Refuse a null argument.
     *
     * @param name the argument's name
     * @param value the argument's value
     * @throws IllegalArgumentException if the value is null
     */
    public static void assertNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("argument " + name + " must not be null");
        }
    }

    /**
     * Quote a key for use in a HOCON path.
     *
     * @param key the key
     * @return the quoted key
     */
    public static String quoteKey(String key) {
        return ConfigUtil.quoteString(key);
    }

    /**
     * Get the built-in substitution variables of a node.
     *
     * @param nodeName the node name
     * @return new properties holding the node name
     */
    public static Properties getDefaultProperties(String nodeName) {
        Properties props = new Properties();
        props.setProperty(NODE_NAME_SVAR, nodeName);
        return props;
    }

    /**
     * Get a copy of a map in key order.
     *
     * @param <V> the value type
     * @param map the map
     * @return a key-sorted copy
     */
    public static <V> SortedMap<String, V> predictableOrder(Map<String, V> map) {
        return new TreeMap<>(map);
    }

    /**
     * Get the code of this platform: {@code linux_x86_64}, {@code linux_aarch64},
     * {@code macos_x86_64} or {@code windows_x86_64}; otherwise {@code <os>_<arch>} in lower case.
     *
     * @return the platform code
     */
    public static String getDTMOSCode() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        if (arch.equals("amd64")) {
            arch = "x86_64";
        }
        if (os.startsWith("linux")) {
            os = "linux";
        } else if (os.startsWith("mac")) {
            os = "macos";
        } else if (os.startsWith("windows")) {
            os = "windows";
        }
        return os + "_" + arch;
    }

    /**
     * Get every code that names this platform.
     *
     * @return the platform codes, {@link #getDTMOSCode()} first
     */
    public static String[] getDTMOSCodes() {
        String osCode = getDTMOSCode();
        if (osCode.equals("macos_x86_64")) {
            return new String[] { osCode, "osx_x86_64" };
        }
        return new String[] { osCode };
    }

    /**
     * Test for a null or empty string.
     *
     * @param s the string
     * @return whether it is null or empty
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
