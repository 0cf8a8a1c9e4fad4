package au.ralsarex.apex;

import hidden.Browserlog;

/* The older window's recorder: follows games through ProcessCapture while it is active. */
public class Recorder extends Thread {

    public volatile boolean active = true;

    public final ProcessCapture session = new ProcessCapture();

    @Override
    public void run() {
        while (active) {
            try {
                session.monitorGame(null);
            } catch (Exception e) {
                Browserlog.logWarning("Recorder stopped on an error", e);
                active = false;
            }
        }
    }
}
