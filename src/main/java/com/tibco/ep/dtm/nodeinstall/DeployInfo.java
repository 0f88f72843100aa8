package com.tibco.ep.dtm.nodeinstall;

/**
 * A holder class which wraps the list of ConfigInstanceInfo objects
 * from Deploy config files.
 */
class DeployInfo extends BaseConfigInfo {}
