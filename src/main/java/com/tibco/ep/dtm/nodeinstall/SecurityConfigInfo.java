package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Special handling of security configuration
 */
class SecurityConfigInfo
{
    /**
     * Configuration name for security configuration type
     */
    static final String CONFIG_TYPE_SECURITY = "com.tibco.ep.dtm.configuration.security";

    /**
     * Check for security configuration type
     * @param configType configuration type
     * @return true if configuration type is "special" security type
     */
    static boolean isSecurityConfigType(final String configType) {
        // Rejects null up front so that the exact, case-sensitive equals check below always has a
        // receiver.
        BasicUtils.assertNotNull("configType", configType);
        return configType.equals(CONFIG_TYPE_SECURITY);
    }
}
