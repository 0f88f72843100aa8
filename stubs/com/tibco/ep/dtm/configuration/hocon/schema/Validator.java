// Stand-in for the maker's HOCON schema library, which no registry serves: only what this tool calls.
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Checks a configuration's envelope and, where the default schema is required, the root objects
 * that its type allows.
 */
public class Validator {

    /** The root objects that each type with a default schema allows under {@code configuration} */
    private static final Map<String, List<String>> ROOT_OBJECTS = Map.of(
            "com.tibco.ep.dtm.configuration.application", Arrays.asList("ApplicationDefinition", "FragmentDefinition"),
            "com.tibco.ep.dtm.configuration.node", Arrays.asList("NodeDeploy"),
            "com.tibco.ep.dtm.configuration.javaengine", Arrays.asList("JavaEngine"),
            "com.tibco.ep.ldm.configuration.ldmengine", Arrays.asList("LDMEngine"),
            "com.tibco.ep.streambase.configuration.sbengine", Arrays.asList("StreamBaseEngine"),
            "com.tibco.ep.tcs.configuration.tcsengine", Arrays.asList("TCSEngine"));

    private boolean requireDefaultSchema;

    /**
     * Set whether the configuration's type must have a default schema that it follows.
     *
     * @param requireDefaultSchema whether it must
     * @return this validator
     */
    public Validator setRequireDefaultSchema(boolean requireDefaultSchema) {
        this.requireDefaultSchema = requireDefaultSchema;
        return this;
    }

    /**
     * Validate a configuration.
     *
     * @param config the configuration
     * @return the errors found, if any
     */
    public ValidationResult validate(Config config) {
        List<String> errors = new ArrayList<>();
        for (String key : new String[] { "name", "type", "version" }) {
            if (!config.hasPath(key)) {
                errors.add("missing " + key);
            } else if (config.getValue(key).valueType() == ConfigValueType.OBJECT
                    || config.getValue(key).valueType() == ConfigValueType.LIST) {
                errors.add(key + " must be a plain value");
            }
        }
        boolean hasConfiguration = config.hasPath("configuration")
                && config.getValue("configuration").valueType() == ConfigValueType.OBJECT;
        if (!hasConfiguration) {
            errors.add("missing object configuration");
        }
        if (requireDefaultSchema && errors.isEmpty()) {
            List<String> rootObjects = ROOT_OBJECTS.get(config.getString("type"));
            if (rootObjects == null) {
                errors.add("type " + config.getString("type") + " has no schema");
            } else {
                for (String rootObject : config.getObject("configuration").keySet()) {
                    if (!rootObjects.contains(rootObject)) {
                        errors.add("configuration." + rootObject + " is not one of " + rootObjects);
                    }
                }
            }
        }
        return new ValidationResult(config.origin().description(), errors);
    }
}
