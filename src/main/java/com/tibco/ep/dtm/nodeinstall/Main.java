package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.logging.LoggingManager;

import java.text.MessageFormat;

/**
 * Main entrypoint for the node install command line program.
 */
public abstract class Main {

    /**
     * Main entrypoint for the command line program.
     *
     * @param args the command line arguments
     */
    public static void main(String... args) {
        // Exits 0 on success and -1 on any Throwable. Logging is deinitialized on both paths
        // before System.exit.
        try {
            LoggingManager.initLogging();
            main0(args);
            LoggingManager.deinitLogging();
            System.exit(0);
        } catch (Throwable t) {
            System.err.println(MessageFormat.format(NodeInstallMessageBundle.MAIN_ERROR, LoggingHelpers.throwableToString(t, true, null)));

            // A stack trace is printed only for unchecked exceptions. Checked failures show just
            // the formatted message.
            if (t instanceof RuntimeException) {
                t.printStackTrace();
            }
            LoggingManager.deinitLogging();
            System.exit(-1);
        }
    }

    /**
     * The order is create, verify, execute, so execute never runs on arguments that failed
     * verification.
     */
    static void main0(String... args) throws Throwable {
        command = BaseCommand.createCommand(args);
        command.verify();
        command.execute();
    }

    /** the command */
    private static BaseCommand command;
}
