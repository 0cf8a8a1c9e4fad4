/*
 * Tracks games on its own thread, one game per pass of the loop, until active is cleared or an
 * exception ends the loop.
 */
package au.ralsarex.apex;

import au.ralsarex.apex.GUI.MainGUI;
import au.ralsarex.apex.util.WebDriverUtil;

import hidden.Bootstrap;
import hidden.Browserlog;

/* The older window's recorder: follows game after game through ProcessCapture while it is active. */
public class Recorder extends Thread {

    /**
     * Volatile so that a false written by another thread is seen; it ends the loop only once the
     * current monitorGame call returns.
     */
    public volatile boolean active = true;

    public final ProcessCapture session = new ProcessCapture();

    @Override
    public void run() {
        WebDriverUtil webDriver = null;
        try {
            if (!Bootstrap.getStreamUrl().isEmpty()) {
                webDriver = new WebDriverUtil(Bootstrap.isHeadless(), Bootstrap.getStreamUrl());
            }
            while (active) {
                // Resets Bootstrap's shared static state before each game.
                new Bootstrap();
                if (!Bootstrap.isHeadless()) {
                    MainGUI.showLive();
                }
                session.monitorGame(webDriver);
            }
        } catch (Exception e) {
            Browserlog.logWarning("Recorder stopped on an error", e);
        } finally {
            // The driver is made once, and only when a stream URL is set; it is shut down however
            // the loop ends.
            if (webDriver != null) {
                webDriver.shutdown();
            }
        }
    }
}
