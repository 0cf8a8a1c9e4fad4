/*
 * Pairs a captured image with the browser it came from, and also holds one static logger shared
 * across the program. logInfo and logWarning create that logger on first use through initLogger,
 * which sends records both to ./debug.log and to the console; later calls reuse it.
 */
package hidden;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Browserlog {

    private BufferedImage image;

    private Browser browser;

    public enum Browser {
        FIREFOX,
        CHROME
    }
    public Browserlog(BufferedImage image, Browser browser){
        this.image = image;
        this.browser = browser;
    }

    public final BufferedImage getImage() {
        return image;
    }

    private void setImage(BufferedImage image) {
        this.image = image;
    }

    public final Browser getBrowser() {
        return browser;
    }

    private void setBrowser(Browser browser) {
        this.browser = browser;
    }

    public Browserlog(){

    }

    /**
     * Null until the first logInfo or logWarning call; initLogger assigns it before adding
     * handlers, so it stays non-null even when that setup fails.
     */
    private static Logger logger;

    public static void logInfo(String text) {
        if (logger == null)
            initLogger();
        logger.info(text);
    }

    public static void logWarning(String text, Exception e) {
        if (logger == null)
            initLogger();
        // Flattens the whole stack trace into one bracketed, comma-separated string so each
        // warning stays a single record; e must not be null.
        String trace = Arrays.toString(e.getStackTrace());
        // Log a warning message
        logger.log(Level.WARNING, text + " | message: " + e.getMessage() + " | trace: " + trace);
    }

    private static void initLogger() {

        // Must be set before the SimpleFormatter below is created, because the formatter reads
        // this property: date, time, level, source, message, then any thrown exception.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tF %1$tT %4$s %2$s %5$s%6$s%n");

        logger = Logger.getLogger("logger");
        FileHandler fh ;

        try {
            // This block configures the logger with handlers and formatters
            fh = new FileHandler("./debug.log");
            logger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);

            ConsoleHandler ch = new ConsoleHandler();

            ch.setFormatter(formatter);

            logger.addHandler(ch);
            // The root logger's console handler would print every message a second time
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.INFO);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
