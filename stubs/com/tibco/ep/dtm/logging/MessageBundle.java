// Stand-in for the maker's logging library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Base class of the message bundles: each public static String field holds the message of the
 * same name from a properties file beside the class.
 */
public class MessageBundle {

    /**
     * Load {@code <SimpleName>.properties} from beside the class and set each public static String
     * field to the property of the same name; a missing key leaves the field null.
     *
     * @param bundleClass the bundle class
     */
    public static void initializeMessages(Class<?> bundleClass) {
        Properties messages = new Properties();
        try (InputStream is = bundleClass.getResourceAsStream(bundleClass.getSimpleName() + ".properties")) {
            if (is != null) {
                messages.load(new InputStreamReader(is, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new InternalErrorException("cannot read the messages of " + bundleClass.getName(), e);
        }
        for (Field field : bundleClass.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == String.class) {
                try {
                    field.set(null, messages.getProperty(field.getName()));
                } catch (IllegalAccessException e) {
                    throw new InternalErrorException("cannot set message " + field.getName(), e);
                }
            }
        }
    }
}
