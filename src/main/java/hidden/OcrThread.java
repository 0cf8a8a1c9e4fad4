package hidden;

import au.ralsarex.apex.GUI.MainGUI2;

import java.awt.AWTException;
import java.io.IOException;

import net.sourceforge.tess4j.TesseractException;

/**
 * OcrThread is a thread subclass designed to handle OCR (Optical Character Recognition) tasks.
 * It extends the Thread class and encapsulates the OCR tracking process.
 */
public final class OcrThread extends Thread{
    public OcrThread(){
        try {
            this.worker = new MatchTracker();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Constructor for the OcrThread class.
     * @param stream A String that can be used to override the default text field in the OCR process.
     */
    private OcrThread(String stream){
        try {
            this.streamOverride = stream;
            this.worker = new MatchTracker();
        } catch (Exception e) {
            System.out.println(e);
        }

    }
    public Boolean ready = true;

    public MatchTracker worker;

    /**
     * A String field used to override the default text field in the OCR process.
     */
    public String streamOverride = "";

    public boolean liveChannel = false;

    /**
     * The main execution method of the thread.
     */
    @Override
    public final void run() {
            this.setPriority(Thread.MIN_PRIORITY);
        System.out.println(this.getName() + ": New Thread is running...");
        this.ready = true;
        try{

            String stream;
            if(streamOverride.isEmpty()) {
                stream = MainGUI2.urlField.getText();
            } else {
                stream = this.streamOverride;
            }

            boolean localGame = stream.isEmpty();

            worker.runTracking(localGame, stream, this.liveChannel);

        } catch (IOException e){
            Browserlog.logWarning("Main Thread IOException", e);
            throw new RuntimeException(e);
        } catch (TesseractException e){
            Browserlog.logWarning("Main Thread TesseractException", e);
            throw new RuntimeException(e);
        } catch (AWTException e){
            Browserlog.logWarning("Main Thread AWTException", e);
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Browserlog.logWarning("Main Thread InterruptedException", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            Browserlog.logWarning("Main Thread Default Failure: ", e);
            throw new RuntimeException(e);
        }
    }

    public final void stopTracking() {
        worker.stopTracking();
    }
    public final MatchTracker.GameSnapshot getResult(){
        return worker.buildResult();
    }

    public final void setLanguage(MatchTracker.Language language){
        this.worker.setLanguage(language);
    }

    public final void setGameType(String gameType) { this.worker.setGameTypeOverride(gameType); }

    /**
     * Passes the given aspect ratio to the tracker as its stream ratio.
     *
     * @param ratio An AspectRatio object specifying the option.
     */
    public final void setStreamRatio(MatchTracker.AspectRatio ratio){
        this.worker.setStreamRatio(ratio);
    }

    /**
     * Passes the given aspect ratio to the tracker.
     *
     * @param ratio An AspectRatio object specifying the option.
     */
    public final void setAspectRatio(MatchTracker.AspectRatio ratio) {
        this.worker.setAspectRatio(ratio);

    }
    public final void setMinimapRotation(Boolean rotated){
        this.worker.setMinimapRotation(rotated);
    }

    /**
     * Passes the given map name to the tracker as its map override.
     *
     * @param mapName The map name to pass on.
     */
    public final void setMapOverride(String mapName){
        this.worker.setMapOverride(mapName);
    }
}
