/*
 * Checks an application archive's manifest after the inherited constructor has parsed it, or
 * builds a default manifest when no archive is given. The checking constructor rejects any type
 * other than "ep-application" and an empty fragment list; the no-argument constructor feeds
 * defaultManifest() to the parent.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.text.MessageFormat;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Represents an application archive
 */
class AppArchiveInfo extends FragmentInfo {

	AppArchiveInfo(Manifest manifest, String sourceDesc) throws ValidationException {
		super(sourceDesc, manifest, null, null);
		// The checks can run only after super, because getType() and getFragmentLocations() read
		// what the parent parsed from the manifest.
		if (!getType().equals("ep-application")) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.APP_ARCHIVE_INFO_INVALID_PROP_VALUE, sourceDesc, MANIFEST_FRAGMENT_TYPE_PROPERTY, getType(), "ep-application"));
		}
		if (getFragmentLocations().length == 0) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.APP_ARCHIVE_INFO_NO_FRAGMENTS, sourceDesc, MANIFEST_FRAGMENT_LIST_PROPERTY));
		}
	}

	/**
	 * This constructor skips both checks.
	 */
	AppArchiveInfo() throws ValidationException {
		super(NodeInstallMessageBundle.NODE_INSTALL_NONE, defaultManifest(), null, null);
	}

	private static Manifest defaultManifest() {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(new Attributes.Name(MANIFEST_FRAGMENT_TYPE_PROPERTY), "ep-application");
		manifest.getMainAttributes().put(new Attributes.Name(MANIFEST_FRAGMENT_ID_PROPERTY), "default-application");
		manifest.getMainAttributes().put(new Attributes.Name(MANIFEST_FRAGMENT_LIST_PROPERTY), "none");
		// The product version is set to MAXIMUM_COMPATIBLE_PRODUCT_VERSION as a string, so the
		// default manifest carries the same four properties a real archive must supply.
		manifest.getMainAttributes().put(new Attributes.Name(MANIFEST_PRODUCT_VERSION_PROPERTY), MAXIMUM_COMPATIBLE_PRODUCT_VERSION.toString());
		return manifest;
	}
}
