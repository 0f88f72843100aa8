package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;

import java.nio.file.Path;
import java.util.Properties;

/**
 * The base command class of the application commands
 */
abstract class AppCommand extends BaseCommand {

	/** Application archive arg - base name */
	protected static final String APPLICATION_ARG_BASE_NAME = "application";
	/** Application archive arg */
	protected static final String APPLICATION_ARG = "-" + APPLICATION_ARG_BASE_NAME;

	/** Node deploy file arg - base name */
	protected static final String NODE_DEPLOY_ARG_BASE_NAME = "nodedeploy";
	/** Node deploy file arg */
	protected static final String NODE_DEPLOY_ARG = "-" + NODE_DEPLOY_ARG_BASE_NAME;

	/** Node name arg - base name */
	private static final String NODE_NAME_ARG_BASE_NAME = "nodename";
	/** Node name arg */
	private static final String NODE_NAME_ARG = "-" + NODE_NAME_ARG_BASE_NAME;

	/** Substitution variables arg - base name */
	private static final String SUBSTITUTION_VARIABLES_ARG_BASE_NAME = "substitutionvariables";
	/** Substitution variables arg */
	private static final String SUBSTITUTION_VARIABLES_ARG = "-" + SUBSTITUTION_VARIABLES_ARG_BASE_NAME;

	/** Substitution variables file arg - base name */
	private static final String SUBSTITUTION_VARIABLES_FILE_ARG_BASE_NAME = "substitutionvariablesfile";
	/** Substitution variables file arg */
	private static final String SUBSTITUTION_VARIABLES_FILE_ARG = "-" + SUBSTITUTION_VARIABLES_FILE_ARG_BASE_NAME;

	/** Application file */
	private Path applicationFile;

	/** Node deploy file */
	private Path nodeDeployFile;

	/** Substitution variables file */
	private Path substitutionVariablesFile;

	/** Substitution variables */
	private final Properties substitutionVariables = new Properties();

	/** Node name */
	private String nodeName;

	/**
	 * Fields stay unset here and are filled by verifyArgument while the arguments are parsed.
	 */
	protected AppCommand(String... args) {
		super(args);
	}

	/**
	 * Constructor
	 *
	 * @param nodeName node name
	 * @param applicationFile Application archive
	 * @param nodeDeployFile node deploy file
	 * @param substitutionVariablesFile substitution variables file
	 * @param substitutionVariables substitution variables
	 * @throws ValidationException Validation error
	 */
	protected AppCommand(String nodeName, Path applicationFile, Path nodeDeployFile, Path substitutionVariablesFile, Properties substitutionVariables) throws ValidationException {
		// Validates eagerly: node name must be non-null, each given file is verified, and the
		// application file must also be a valid archive. Absent optional files stay null.
		super();
		verifyArgumentValueNotNull(NODE_NAME_ARG_BASE_NAME, nodeName);
		this.nodeName = nodeName;

		if (nodeDeployFile != null) {
			this.nodeDeployFile = verifyFile(nodeDeployFile);
		} else {
			this.nodeDeployFile = null;
		}

		if (applicationFile != null) {
			this.applicationFile = verifyFile(applicationFile);
			verifyArchive(this.applicationFile);
		} else {
			this.applicationFile = null;
		}

		if (substitutionVariablesFile != null) {
			this.substitutionVariablesFile = verifyFile(substitutionVariablesFile);
		} else {
			this.substitutionVariablesFile = null;
		}

		if (substitutionVariables != null) {
			// Copies the entries, so later changes to the caller's Properties do not reach this
			// command.
			this.substitutionVariables.putAll(substitutionVariables);
		}
	}

	/**
	 * Get node name
	 *
	 * @return node name
	 */
	protected String getNodeName() {
		return nodeName;
	}

	/**
	 * Get application archive file
	 *
	 * @return application archive file
	 */
	protected Path getApplicationFile() {
		return applicationFile;
	}

	/**
	 * Get node deploy file
	 *
	 * @return node deploy file
	 */
	protected Path getNodeDeployFile() {
		return nodeDeployFile;
	}

	/**
	 * Get substitution variables file
	 *
	 * @return substitution variables file
	 */
	protected Path getSubstitutionVariablesFile() {
		return substitutionVariablesFile;
	}

	/**
	 * Get substitution variables
	 *
	 * @return substitution variables
	 */
	protected Properties getSubstitutionVariables() {
		// Returns the internal object itself; changes by the caller are visible to this command.
		return substitutionVariables;
	}

	@Override
	protected void verify() throws ValidationException {
		super.verify();
		// The node name is required whichever constructor was used.
		verifyArgumentValueNotNull(NODE_NAME_ARG, nodeName);
	}

	/**
	 * Verify an argument of the command
	 *
	 * @param i current index in the list of arguments
	 * @return next index in the list of arguments
	 * @throws ValidationException Validation error
	 */
	@Override
	protected int verifyArgument(int i) throws ValidationException {
		// An index past the end is an internal error, not a user input error.
		if (i >= getArguments().length) {
			throw new InternalErrorException(NodeInstallMessageBundle.BASE_COMMAND_INDEX_OUT_OF_RANGE);
		}

		String arg = getArguments()[i];

		if (arg.equals(APPLICATION_ARG)) {
			applicationFile = verifyFileArgument(getArguments(), i);
			verifyArchive(applicationFile);
			// The option and its value take two slots.
			return i + 2;
		} else if (arg.equals(NODE_DEPLOY_ARG)) {
			nodeDeployFile = verifyFileArgument(getArguments(), i);
			return i + 2;
		} else if (arg.equals(NODE_NAME_ARG)) {
			verifyArgumentValuePresent(getArguments(), i);
			// The value is taken as given once its presence is checked.
			nodeName = getArguments()[i + 1];
			return i + 2;
		} else if (arg.equals(SUBSTITUTION_VARIABLES_FILE_ARG)) {
			substitutionVariablesFile = verifyFileArgument(getArguments(), i);
			return i + 2;
		} else if (arg.equals(SUBSTITUTION_VARIABLES_ARG)) {
			// Consumes a variable number of slots, up to the next option.
			return verifyNVPairs(getArguments(), i, substitutionVariables);
		} else {
			// Unrecognised options are left to the base command.
			return super.verifyArgument(i);
		}
	}

	/**
	 * Verify a list of name-value pairs: name1=value1 name2=value2
	 *
	 * @param args list of name-value pairs
	 * @param i index of the name-value pairs in the argument list
	 * @param props The object in which the name-value pairs are to be placed
	 * @return next argument index
	 * @throws ValidationException Validation error
	 */
	protected int verifyNVPairs(String[] args, int i, Properties props) throws ValidationException {
		// Reads values after index i until the next token starting with "-". At least one value
		// must follow. For "-substitutionvariables a=1 b -nodename n" at i=0 this sets a="1" and
		// b="" and returns 3.
		BasicUtils.assertNotNull("args", args);
		BasicUtils.assertNotNull("props", props);
		verifyArgumentValuePresent(args, i);
		for (int count = i + 1; count < args.length; count++) {
			if (!args[count].startsWith("-")) {
				String s = args[count];
				String key, value;
				int idx = s.indexOf('=');
				// A name without '=' is given the empty string value
				if (idx == -1) {
					key = s;
					value = "";
				} else {
					// Splits at the first '=' only, so "x=y=z" gives key "x" and value "y=z"; a
					// repeated key overwrites the earlier value.
					key = s.substring(0, idx);
					value = s.substring(idx + 1);
				}
				props.put(key, value);
			} else {
				// start of a new command option
				return count;
			}
		}
		// The arguments ran out before any further option.
		return args.length;
	}
}
