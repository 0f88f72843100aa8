package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Base class for tracking an archive that is part of the configuration of an application that is being installed. This
 * includes recording details about what the contents are and how they relate to the file system they are going to be
 * installed into.
 *
 */
abstract class ArchiveInfo extends BaseConfigInfo
{
	/**
	 * The manifest of the archive.
	 */
	private final Manifest manifest;

	/**
	 * The parent archives if any.
	 */
	private final List<ArchiveInfo> owningArchiveInfo = new ArrayList<>();

	/**
	 * The relative class path to find all of the classes.
	 */
	private final String [] classPath;

	/**
	 * The relative path to find any native libraries.
	 */
	private final String [] nativeLibraryPath;

	/**
	 * The resolved class path once the archive has been installed.
	 */
	private Path [] resolvedClassPath;

	/**
	 * The unpacked native library path once the archive has been installed if any.
	 */
	private Path [] unpackedNativeLibraryPath;

	/**
	 * Fragment locations if any.
	 */
	private final String [] fragmentLocations;

	/**
	 * Description of the source of the archive where possible.
	 */
	private final String sourceDesc;

	/**
	 * String containing a list of the fragments that are in the archive.
	 */
	protected static final String MANIFEST_FRAGMENT_LIST_PROPERTY = "TIBCO-EP-Fragment-List"; //$NON-NLS-1$

	/**
	 * String containing a list of the native libraries that are in the archive.
	 */
	private static final String MANIFEST_NATIVE_CLASS_PATH_PROPERTY = "TIBCO-EP-Native-Class-Path"; //$NON-NLS-1$

	/**
	 * Create an archive info for containig an entire archive or a single fragment.
	 *
	 * @param manifest		the manifest
	 * @param owningArchiveInfo the owning archive if any
	 * @param sourceDesc		a description of the source location of the archive through a file system if it is
	 *                          possible to do; otherwise it may be a description of the location
	 */
	ArchiveInfo(final Manifest manifest, final ArchiveInfo owningArchiveInfo,
				final String sourceDesc)
	{
		BasicUtils.assertNotNull("manifest", manifest); //$NON-NLS-1$
		BasicUtils.assertNotNull("sourceDesc", sourceDesc); //$NON-NLS-1$

		this.manifest = manifest;
		if (owningArchiveInfo != null)
		{
			// The constructor adds at most one owner, and getSourceDesc only ever reads the first
			// entry of the list.
			this.owningArchiveInfo.add(owningArchiveInfo);
		}
		// The class, native and fragment paths are read from the manifest once, here. Later
		// changes to the manifest are not reflected in them.
		this.classPath = FileUtils.getManifestClassPath(this.manifest);
		this.nativeLibraryPath = FileUtils.getManifestPath(this.manifest, MANIFEST_NATIVE_CLASS_PATH_PROPERTY);
		this.fragmentLocations = FileUtils.getManifestPath(this.manifest, MANIFEST_FRAGMENT_LIST_PROPERTY);
		this.sourceDesc = sourceDesc;
	}

	/**
	 * Get the relative class path to find all of the classes.
	 *
	 * @return the path
	 */
	String[] getClassPath() { return classPath; }

	/**
	 * Get the relative path to find any native libraries.
	 *
	 * @return the path
	 */
	String[] getNativeLibraryPath() { return nativeLibraryPath; }

	/**
	 * Get the locations of all of the fragments. The paths are the files within this archive which represent a
	 * fragment.
	 *
	 * @return the locations of the fragments
	 */
	String [] getFragmentLocations() { return fragmentLocations; }

	/**
	 * Get the manifest.
	 *
	 * @return the manifest
	 */
	Manifest getManifest() { return manifest; }

	/**
	 * Get the owning archive info.
	 *
	 * @return the owning archives; empty if there is none
	 */
	List<ArchiveInfo> getOwningArchiveInfo() { return owningArchiveInfo; }

	/**
	 * Get the resolved class path once the archive has been installed
	 *
	 * @return the resolved path or <b>null</b> if it has not been set
	 */
	Path [] getResolvedClassPath() { return resolvedClassPath; }

	/**
	 * A file system resolved set of paths for the class path.
	 *
	 * @param resolvedClassPath the value
	 */
	void setResolvedClassPath(final Path [] resolvedClassPath)
	{
		// Null is rejected, so once the resolved path is set it cannot return to the "not set"
		// state.
		BasicUtils.assertNotNull("resolvedClassPath", resolvedClassPath); //$NON-NLS-1$

		this.resolvedClassPath = resolvedClassPath;
	}

	/**
	 * Get the unpacked native library path once the archive has been installed if any.
	 *
	 * @return the path otherwise <b>null</b> if it has not been set
	 */
	Path [] getUnpackedNativeLibraryPath() { return unpackedNativeLibraryPath; }

	/**
	 * Set the path of the native libs once the archive has been unpacked.
	 *
	 * @param unpackedNativeLibraryPath		the value
	 */
	void setUnpackedNativeLibraryPath(final Path [] unpackedNativeLibraryPath)
	{
		// As with the class path, null is rejected, so a set value cannot be cleared.
		BasicUtils.assertNotNull("unpackedNativeLibraryPath", unpackedNativeLibraryPath); //$NON-NLS-1$

		this.unpackedNativeLibraryPath = unpackedNativeLibraryPath;
	}

	/**
	 * Get the description of the source of the archive where possible.
	 *
	 * @return the source description
	 */
	String getSourceDesc()
	{
		// The description is built recursively through the first owner. For example, an owner
		// "app.zip" holding "frag.jar" gives "app.zip:frag.jar", and deeper nesting adds further
		// ":" segments.
		if (getOwningArchiveInfo().size() == 0)
		{
			return sourceDesc;
		}
		else
		{
			return getOwningArchiveInfo().get(0).getSourceDesc() + ":" + sourceDesc; //$NON-NLS-1$
		}
	}

	/**
	 * This is used in log and error messages, so it shows the full owner chain.
	 */
	@Override
	public String toString() { return getSourceDesc(); }
}
