package hidden;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class Log {

    private static Logger logger;

    /**
     * Logs an informational message.
     *
     * @param text The text of the informational message to be logged.
     */
    public static void info(String text) {
        if (logger == null)
            initLogger();

        logger.info(text);
    }

    /**
     * Logs a warning message along with exception details.
     *
     * @param text The text of the warning message.
     * @param e The exception associated with the warning.
     */
    public static void logWarning(String text, Exception e) {
        if (logger == null)
            initLogger();

        String trace = Arrays.toString(e.getStackTrace());
        logger.log(Level.WARNING, text + " | message: " + e.getMessage() + " | trace: " + trace);
    }

    /**
     * Initializes the logger for the application.
     * Sets up the logging format and configures the logger with both file and console handlers.
     */
    private static void initLogger() {

        // Set the format for logging messages
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tF %1$tT %4$s %2$s %5$s%6$s%n");

        // Create a logger for this application
        logger = Logger.getLogger("logger");
        FileHandler fh;

        try {
            // Configure the logger with a file handler
            fh = new FileHandler("./debug.log");
            logger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);

            // Add a console handler to the logger as well
            ConsoleHandler ch = new ConsoleHandler();
            ch.setFormatter(formatter);
            logger.addHandler(ch);
            // The root logger's console handler would print every message a second time
            logger.setUseParentHandlers(false);

            // Set the logging level to INFO
            logger.setLevel(Level.INFO);

        } catch (SecurityException e) {
            // Print stack trace in case of SecurityException
            e.printStackTrace();
        } catch (IOException e) {
            // Print stack trace in case of IOException
            e.printStackTrace();
        }
    }
}
