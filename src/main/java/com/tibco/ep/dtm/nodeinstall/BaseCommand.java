package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Base class for all commands for the manipulation of the application install and bootstrap state.
 *
 */
abstract class BaseCommand
{
	/**
	 * Any token starting with "-" is taken as the next option. Option values therefore can never
	 * begin with "-".
	 */
	protected static final String ARGUMENT_PREFIX = "-"; //$NON-NLS-1$
	private static final String BOOTSTRAP_COMMAND = "bootstrap"; //$NON-NLS-1$
	private static final String LAUNCH_COMMAND = "launch"; //$NON-NLS-1$

	private final String[] args;

	/**
	 * Create a command with parsed arguments.
	 *
	 * @param args the arguments that should be applied
	 */
	protected BaseCommand(final String...args)
	{
		BasicUtils.assertNotNull("args", args); //$NON-NLS-1$

		this.args = args;
	}

	/**
	 * Parse the command line options and check that all of the values are correct before the execution happens.
	 *
	 * @throws ValidationException if there is a problem parsing the arguments
	 */
	protected void verify() throws ValidationException
	{
		// This loop depends on each handled argument returning an index greater than i. Returning
		// i itself would loop forever.
		for (int i = 0, newIdx; i < args.length; i = newIdx)
		{
			newIdx = verifyArgument(i);
			if (newIdx == -1)
			{
				throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_UNKNOWN_ARGUMENT, args[i]));
			}
		}
	}

	/**
	 * Verify an argument at the given position if it can be handled; if not then return -1 or throw an exception.
	 *
	 * @param i the index of the argument to verify
	 * @return the index of the next argument or -1 if it can't be handled
	 * @throws ValidationException if the input is invalid
	 */
	protected int verifyArgument(final int i) throws ValidationException
	{
		// The base class handles no arguments. Any in-range argument that a subclass does not
		// claim is reported as unknown. An out-of-range index is a programming error, not bad user
		// input.
		if (i >= args.length)
		{
			throw new InternalErrorException(NodeInstallMessageBundle.BASE_COMMAND_INDEX_OUT_OF_RANGE);
		}
		return -1;
	}

	/**
	 * Get the options that will be verified and applied.
	 *
	 * @return the parsed arguments
	 */
	protected String[] getArguments() { return args; }

	/**
	 * Execute the command using the current arguments.
	 *
	 * @throws Exception if there is a problem executing the command.
	 */
	protected abstract void execute() throws Exception;

	/**
	 * Factory method to create an instance of a command from command string.
	 *
	 * @param args the arguments that need parsing
	 * @return the correct command
	 * @throws ValidationException if the command defined by the input arguments is invalid
	 */
	static BaseCommand createCommand(final String... args) throws ValidationException
	{
		BasicUtils.assertNotNull("args", args); //$NON-NLS-1$

		// At least the command word is required.
		if (args.length == 0)
		{
			throw new ValidationException(NodeInstallMessageBundle.BASE_COMMAND_COMMAND_REQUIRED);
		}

		final BaseCommand command;
		// Command words are matched exactly and are case-sensitive.
		if (args[0].equals(BOOTSTRAP_COMMAND))
		{
			// The command word is removed, so subcommand argument indices start at its first
			// option. For example, "launch -x y" passes ["-x","y"].
			command = new BootstrapCommand(Arrays.copyOfRange(args, 1, args.length));
		}
		else if (args[0].equals(LAUNCH_COMMAND))
		{
			command = new LaunchCommand(Arrays.copyOfRange(args, 1, args.length));
		}
		else
		{
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_UNKNOWN_COMMAND, args[0]));
		}
		return command;
	}

	/**
	 * Verify that the number of values is not zero.
	 *
	 * @param argumentName the name of the argument that is being validated
	 * @param size the number of elements in the array
	 * @throws ValidationException if the size is zero
	 */
	protected void verifyArgumentValueSizeNonZero(final String argumentName, final int size) throws ValidationException
	{
		BasicUtils.assertNotNull("argumentName", argumentName); //$NON-NLS-1$

		if (size == 0)
		{
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_ONE_REQUIRED, argumentName));
		}
	}

	/**
	 * Verify that a value is not null.
	 *
	 * @param argumentName the name associated with the value being checked
	 * @param argumentValue the value which cannot be null
	 * @throws ValidationException if the value is null
	 */
	protected void verifyArgumentValueNotNull(final String argumentName, final Object argumentValue) throws ValidationException
	{
		BasicUtils.assertNotNull("argumentName", argumentName); //$NON-NLS-1$

		if (argumentValue == null)
		{
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_REQUIRED_ARG, argumentName));
		}
	}

	/**
	 * Verify the extraction of a file path option.
	 *
	 * @param args the command line arguments
	 * @param i    the index to start at
	 * @return the real path of the file argument specified after the file argument flag
	 * @throws ValidationException if the value is missing or the file is not valid
	 */
	protected Path verifyFileArgument(final String[] args, final int i) throws ValidationException
	{
		BasicUtils.assertNotNull("args", args); //$NON-NLS-1$

		verifyArgumentValuePresent(args, i);
		// The value is at i + 1, so a caller handling this option should continue at i + 2.
		return verifyFile(Paths.get(args[i + 1]));
	}

	/**
	 * Verify a file option.
	 *
	 * @param path the path to the file to verify
	 * @return the real path of the file to be used
	 * @throws ValidationException if the file is not valid
	 */
	protected Path verifyFile(final Path path) throws ValidationException
	{
		BasicUtils.assertNotNull("path", path); //$NON-NLS-1$

		FileUtils.validateFilePath(path);
		try
		{
			// toRealPath requires the path to exist and resolves symbolic links. Any failure here
			// is reported as a validation error.
			return path.toRealPath();
		}
		catch (IOException e)
		{
			throw new ValidationException(e.toString(), e.getCause());
		}
	}

	/**
	 * Verify the extraction of a folder path option.
	 *
	 * @param args the command line arguments
	 * @param i    the index to start at
	 * @return the real path of the folder argument specified after the folder argument flag
	 * @throws ValidationException if the value is missing or the folder is not valid
	 */
	protected Path verifyFolderArgument(final String[] args, final int i) throws ValidationException
	{
		BasicUtils.assertNotNull("args", args); //$NON-NLS-1$

		verifyArgumentValuePresent(args, i);
		return verifyFolder(Paths.get(args[i + 1]));
	}

	/**
	 * Verify a folder path option.
	 *
	 * @param path the path to the folder to verify
	 * @return the real path of the folder to be used
	 * @throws ValidationException if the folder is not valid
	 */
	protected Path verifyFolder(final Path path) throws ValidationException
	{
		BasicUtils.assertNotNull("path", path); //$NON-NLS-1$

		FileUtils.validateFolderPath(path);
		try
		{
			return path.toRealPath();
		}
		catch (IOException e)
		{
			throw new ValidationException(e.toString(), e.getCause());
		}
	}

	/**
	 * Verify that an archive can be read.
	 *
	 * @param archivePath the pack to verify
	 * @throws ValidationException if the archive could not be opened
	 */
	protected void verifyArchive(final Path archivePath) throws ValidationException
	{
		BasicUtils.assertNotNull("archivePath", archivePath); //$NON-NLS-1$

		try
		{
			// Opening and closing the file only checks that it reads as a zip archive; no entries
			// are examined.
			ZipFile zf = new ZipFile(archivePath.toFile());
			zf.close();
		}
		catch (IOException e)
		{
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_ARCHIVE_OPEN_ERROR, archivePath), e);
		}
	}

	/**
	 * Verify a list based argument.
	 * <p>
	 * An array of values starting after the index {@code i} are added to the {@code elements} list. If the end
	 * of the arguments is found then that is fine, if another option is encountered {@code startsWith('-')}
	 * then this is not considered one of the additional values.
	 * </p>
	 *
	 * @param args	  the command line arguments
	 * @param i		  the index to start at
	 * @param elements an existing collection that the found elements will be added to
	 * @return the next command line argument index to process
	 * @throws ValidationException if one of the argument values is missing
	 */
	protected int verifyListArgument(final String[] args, final int i, final List<String> elements) throws ValidationException
	{
		BasicUtils.assertNotNull("args", args); //$NON-NLS-1$
		BasicUtils.assertNotNull("elements", elements); //$NON-NLS-1$

		// At least one value must follow the option.
		verifyArgumentValuePresent(args, i);

		// Values are collected until the next option or the end of the arguments. For example,
		// ["-l","a","b","-x"] with i = 0 adds a and b and returns 3.
		int count = i + 1;
		for (; count < args.length; ++count)
		{
			if (args[count].startsWith(ARGUMENT_PREFIX))
			{
				break;
			}
			elements.add(args[count]);
		}

		return count;
	}

	/**
	 * Verify that a value is specified for an option.
	 *
	 * @param args the command line arguments
	 * @param i    the index to start at
	 * @throws ValidationException if there is a problem verifying the arguments
	 */
	protected void verifyArgumentValuePresent(final String[] args, final int i) throws ValidationException
	{
		BasicUtils.assertNotNull("args", args); //$NON-NLS-1$

		// Here i is the index of the option itself. For example, ["-f"] and ["-f","-g"] both fail
		// for i = 0.
		if (i == args.length - 1 || args[i + 1].startsWith(ARGUMENT_PREFIX))
		{
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BASE_COMMAND_MISSING_VALUE, args[i]));
		}
	}
}
