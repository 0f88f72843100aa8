/*
 * Holds the node installer's message texts as public static String fields, one per message key,
 * mostly grouped by a shared name prefix. The static block passes this class to
 * MessageBundle.initializeMessages the first time the class is initialized, and Java runs it
 * before any outside read of these fields completes. The fields have no initializers of their own,
 * so each value comes only from that call or from a later assignment.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Java wrapper for the message bundle for the node installer tool.
 */
public class NodeInstallMessageBundle extends MessageBundle
{
    static {
        // Runs once per class loader during class initialization, so the first read of any field
        // below triggers it. Because the class object is passed, not an instance, the call is tied
        // to this class's static fields. If it throws, class initialization fails and later uses
        // of the class fail as well.
        MessageBundle.initializeMessages(NodeInstallMessageBundle.class);
    }

    /**
     * Every field is public, static and non-final, so a value assigned anywhere changes the text
     * seen by all later readers in the same class loader. A field that the initializer does not
     * set keeps the default value null.
     */
    public static String APP_ARCHIVE_INFO_INVALID_PROP_VALUE;

    public static String APP_ARCHIVE_INFO_NO_FRAGMENTS;

    public static String APP_FILE_SYSTEM_PARAMS_INVALID_NODE_NAME;

    public static String ARCHIVE_MANAGER_FOLDER_EXISTS;

    public static String ARCHIVE_MANAGER_NO_MANIFEST;

    public static String BASE_COMMAND_UNKNOWN_ARGUMENT;

    public static String BASE_COMMAND_INDEX_OUT_OF_RANGE;

    public static String BASE_COMMAND_COMMAND_REQUIRED;

    public static String BASE_COMMAND_UNKNOWN_COMMAND;

    public static String BASE_COMMAND_ONE_REQUIRED;

    public static String BASE_COMMAND_MISSING_REQUIRED_ARG;

    public static String BASE_COMMAND_ARCHIVE_OPEN_ERROR;

    public static String BASE_COMMAND_MISSING_VALUE;

    public static String BOOTSTRAP_COMMAND_INVALID_PROPERTY;

    public static String BOOTSTRAP_COMMAND_INVALID_WILDCARD;

    public static String BOOTSTRAP_COMMAND_BAD_VALUE_TYPE;

    public static String CONFIG_INSTANCE_INFO_WRITE_ERROR;

    public static String CONFIG_INSTANCE_INFO_NODE_DEPLOY_DESC;

    public static String CONFIG_INSTANCE_INFO_APP_ARCHIVE_DESC;

    public static String CONFIG_INSTANCE_INFO_FRAGMENT_ARCHIVE_DESC;

    public static String CONFIG_INSTANCE_INFO_CONFIG_DESC;

    public static String CONFIG_INSTANCE_INFO_ENGINE_CONFIG_ERROR;

    public static String CONFIG_MANAGER_NODE_DEPLOY_CONFIG_EXISTS;

    public static String CONFIG_MANAGER_APP_DEF_CONFIG_EXISTS;

    public static String CONFIG_MANAGER_APP_DEF_CONFIG_REQUIRED;

    public static String CONFIG_MANAGER_ORDER_FILE_EXISTS;

    public static String CONFIG_MANAGER_APP_DEF_CONFIG_NOT_ALLOWED_IN_FRAGMENT_ARCHIVE;

    public static String CONFIG_MANAGER_NODE_DEPLOY_CONFIG_NOT_ALLOWED_IN_FRAGMENT_ARCHIVE;

    public static String CONFIG_MANAGER_DUPLICATE_CONFIG;

    public static String DEPLOY_MANAGER_DEPLOY_CONFIG_FOLDER_EXISTS;

    public static String ENGINE_CONFIG_CREATOR_DUPLICATE_AFFINITY;

    public static String ENGINE_CREATOR_ENGINES_FOLDER_EXISTS;

    public static String ENGINE_CREATOR_BAD_FRAGMENT_ID;

    public static String FRAGMENT_INFO_MISSING_REQUIRED_PROP;

    public static String FRAGMENT_INFO_INVALID_FRAGMENT_ID;

    public static String FRAGMENT_INFO_INVALID_FRAGMENT_TYPE;

    public static String FRAGMENT_MANAGER_FRAGMENT_ID_MISSING_FROM_NODE_TYPE;

    public static String FRAGMENT_MANAGER_FRAGMENT_LOCATION_MISMATCH;

    public static String FRAGMENT_MANAGER_UNKNOWN_FRAGMENT_ID;

    public static String FRAGMENT_MANAGER_UNKNOWN_FRAGMENT_IDS;

    public static String JAVA_ENGINE_CONFIG_CREATOR_MISSING_PATH_ELT;

    public static String JAVA_ENGINE_CONFIG_CREATOR_CLASS_PATH_INVALID;

    public static String JAVA_ENGINE_CONFIG_CREATOR_NATIVE_PATH_INVALID;

    public static String KDS_WRITER_HEADER_GENERATED_SPEC_DESC;

    public static String KDS_WRITER_HEADER_CONFIG_ID_DESC;

    public static String KDS_WRITER_HEADER_FRAGMENT_ID_DESC;

    public static String KDS_WRITER_HEADER_FRAGMENT_TYPE_DESC;

    public static String MAIN_ERROR;

    public static String LAUNCH_COMMAND_INVALID_VALUE;

    public static String NAR_SUPPORT_UNKNOWN_OS_INFO;

    public static String NODE_DEPLOY_CONFIG_INFO_INVALID_TYPE;

    public static String NODE_DEPLOY_CONFIG_INFO_NESTING_ERROR;

    public static String NODE_DEPLOY_CONFIG_INFO_UNKNOWN_NODE;

    public static String NODE_INSTALL_NONE;

    public static String NODE_INSTALL_PATTERN_COMPILE_ERROR;

    /**
     * These last fields break the prefix grouping used above. Declaration order has no effect on
     * how a Java static field is read, so a new key can be declared anywhere in the class.
     */
    public static String FRAGMENT_MANAGER_INVALID_FRAGMENT_IDS;

    public static String FRAGMENT_MANAGER_NON_TOP_LEVEL_FRAGMENT_ID;

    public static String FRAGMENT_INFO_PRODUCT_CREATOR_VERSION_TOO_NEW;

    public static String FRAGMENT_INFO_PRODUCT_CREATOR_VERSION_TOO_OLD;
}
