package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Abstract base class for any operation that needs to handle the extraction of archives during configuration
 * processing.
 *
 */
abstract class ArchiveManager extends BaseManager
{
	ArchiveManager(final AppFileSystemParams appFileSystemParams, final Path statePath)
	{
		super(appFileSystemParams, statePath);
	}

	/**
	 * Check to verify that the state folder does not exist yet and throw an error if it does.
	 *
	 * @throws ValidationException if the state folder exists
	 */
	@Override
	void prepare() throws ValidationException
	{
		// The install refuses to reuse an existing state folder. When prepare has run first, the
		// folder that failCleanup deletes was created by this install.
		if (Files.exists(getStatePath()))
		{
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.ARCHIVE_MANAGER_FOLDER_EXISTS, getStatePath()));
		}
	}

	/**
	 * Purge any data that needs removing if the install failed.
	 *
	 * @throws IOException if there is a problem removing the state folder
	 */
	@Override
	void failCleanup() throws IOException
	{
		// The existence check lets cleanup run even when the failure happened before the state
		// folder was created.
		if (Files.exists(getStatePath()))
		{
			FileUtils.removeAll(getStatePath());
		}
	}

	/**
	 * Unpack a file to a given location and using the specified filter as to what files need unpacking or not.
	 *
	 * @param zipInputStream	the archive already opened to unpack at the start of the the unpacking process
	 * @param destFolder		the folder where the archive should be copied to
	 * @param filter			the filter to use to determine whether any given file should be unpacked. If this
	 *                          argument is <b>null</b> then all files will be copied.
	 * @throws IOException if there is a problem unpacking the archive
	 */
	protected void unpack(final ZipInputStream zipInputStream, final Path destFolder,
						  final UnpackFilter filter) throws IOException
	{
		// The normalized absolute base is computed once and reused for every entry's containment
		// check.
		final Path absoluteDestFolder = destFolder.toAbsolutePath().normalize();
		ZipEntry zipEntry;
		while ((zipEntry = zipInputStream.getNextEntry()) != null)
		{
			// A null filter accepts every entry. Entries the filter rejects are skipped before the
			// containment check, so they never cause an error.
			if (filter != null)
			{
				if (!filter.accept(zipEntry))
				{
					getLogger().trace("unpacking filter denies {}", zipEntry.getName()); //$NON-NLS-1$
					continue;
				}
			}

			// Entry names containing ".." can resolve outside the destination. For example, "../x"
			// under /a/b normalizes to /a/x, which does not start with /a/b, so the whole unpack
			// fails. Files written before that point stay on disk.
			final Path fileEntry = destFolder.resolve(zipEntry.getName());
			if (!fileEntry.toAbsolutePath().normalize().startsWith(absoluteDestFolder))
			{
				throw new IOException("archive entry " + zipEntry.getName() + " is outside of the folder " + destFolder); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (zipEntry.isDirectory())
			{
				getLogger().trace("creating directory {}", fileEntry); //$NON-NLS-1$
				Files.createDirectories(fileEntry);
			}
			else
			{
				final Path parentFile = fileEntry.getParent();
				// The entry was resolved under destFolder and passed the containment check, so it
				// has a parent folder.
				assert parentFile != null;

				getLogger().trace("creating file {}", fileEntry); //$NON-NLS-1$

				// Parent folders are created here because an archive may list files without
				// separate directory entries, or list them after the files.
				Files.createDirectories(parentFile);
				try (final OutputStream os = Files.newOutputStream(fileEntry))
				{
					byte [] buffer = new byte[8192];
					int n;
					// read returns -1 at the end of the current entry, so this copies only one
					// entry before getNextEntry moves to the next.
					while ((n = zipInputStream.read(buffer)) > 0)
					{
						os.write(buffer, 0, n);
					}
				}
			}
		}
	}

    /**
	 * Unpack all of the native archives in the class path into their own folders. Once they have been unpacked
	 * return the resolved class path. Only entries whose names contain the platform stem for the current platform
	 * are unpacked.
     *
     * @param nativeClassPath	the native archives to copy
	 * @param sourceFolder the base folder to copy the natives from
	 * @param destFolder   the folder to unpack the native archives into
	 * @return the folders the native archives were unpacked into
	 * @throws IOException if there is a problem unpacking the archive
     */
    protected Path [] unpackNative(final String [] nativeClassPath, final Path sourceFolder,
								   final Path destFolder) throws IOException
    {
    	final Path nativeFolder = NarSupport.getUnpackedNativeArchiveFolderRoot(getAppFileSystemParams().getAppInstallPath(), destFolder);
        final String wantPlatformContains = NarSupport.getPlatformStemForThisOS();
		final Path [] unpackedClassPath = new Path[nativeClassPath.length];
		getLogger().trace("unpacking native archives in class path {} to {}", nativeClassPath, nativeFolder); //$NON-NLS-1$
        for (int i = 0; i < nativeClassPath.length; ++i)
        {
            final String classPathEntry = nativeClassPath[i];
            final Path sourceFile = sourceFolder.resolve(classPathEntry);
            // Each archive gets its own folder, named by the entry without its last extension. For
            // example, "lib/foo.nar" unpacks into nativeFolder/lib/foo.
            final Path destUnpackFolder = nativeFolder.resolve(stripFileType(classPathEntry));
			getLogger().trace("unpacking {} items in native archive {} to {}", wantPlatformContains, sourceFile, destUnpackFolder); //$NON-NLS-1$
            try (final ZipInputStream zis = new ZipInputStream(Files.newInputStream(sourceFile)))
            {
            	// The filter is a substring test on the full entry name. Directory entries without
            	// the platform stem are skipped too, but the file loop creates the parent folders
            	// it needs.
            	unpack(zis, destUnpackFolder, (ent) -> {return ent.getName().contains(wantPlatformContains);});
            }
            // The result keeps one folder per input entry, in the same order.
            unpackedClassPath[i] = destUnpackFolder;
        }
		getLogger().trace("resolved native class path is {}", (Object[]) unpackedClassPath); //$NON-NLS-1$
        return unpackedClassPath;
    }

    /**
	 * Strip the file type from the file name if there is one.
	 *
	 * @param fileName the file
	 * @return the file name without the part from the last '.' on
	 */
	private String stripFileType(final String fileName)
	{
		final int idx = fileName.lastIndexOf('.');
		// Only the last '.' counts: "a.b.nar" gives "a.b", and a name with no '.' is returned
		// unchanged.
		return idx == -1 ? fileName : fileName.substring(0, idx);
	}

	/**
     * Using the given class path in an archive, resolve the class path with a parent directory.
     *
     * @param classPath the class path to resolve
	 * @param parentFolder the parent folder to resolve the class path against
     * @return the parent folder followed by each class path entry resolved against it
     */
    protected Path [] createResolvedClassPath(final String [] classPath, final Path parentFolder)
    {
		// One extra slot holds the parent folder itself, first. For example, ["a.jar","lib/b.jar"]
		// with /p gives [/p, /p/a.jar, /p/lib/b.jar].
		final Path [] resolvedClassPath = new Path[1 + classPath.length];

		resolvedClassPath[0] = parentFolder;
		for (int i = 0; i < classPath.length; ++i)
		{
			resolvedClassPath[i + 1] = parentFolder.resolve(classPath[i]);
		}
		return resolvedClassPath;
    }

	/**
     * Filter used when unpacking which entries can be unpacked.
     *
     */
    @FunctionalInterface
    protected interface UnpackFilter
    {
        /**
         * Determine whether the specified zip archive entry is accepted or not.
         *
         * @param entry the entry to determine whether or not it is accepted
         * @return <b>true</b> if the entry is accepted
         */
        boolean accept(final ZipEntry entry);
    }
}
