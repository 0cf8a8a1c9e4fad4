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
     * @param text A String that can be used to override the default text field in the OCR process.
     */
    private OcrThread(String text){
        try {
            this.overrideText = text;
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
    public String overrideText = "";

    public boolean matchBelow = false;

    /**
     * The main execution method of the thread.
     */
    @Override
    public final void run() {
            this.setPriority(Thread.MIN_PRIORITY);
        System.out.println(this.getName() + ": New Thread is running...");
        this.ready = true;
        try{

            String gameType;
            if(overrideText.isEmpty()) {
                gameType = MainGUI2.urlField.getText();
            } else {
                gameType = this.overrideText;
            }

            boolean useCoach = gameType.isEmpty();

            worker.runTracking(useCoach, gameType, this.matchBelow);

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

    public final void release() {
        worker.stopTracking();
    }
    public final MatchTracker.GameSnapshot getResult(){
        return worker.buildResult();
    }

    public final void setMode(MatchTracker.Language lang){
        this.worker.setLanguage(lang);
    }

    public final void setText(String text) { this.worker.setGameTypeOverride(text); }

    /**
     * Passes the given aspect ratio to the tracker as its stream ratio.
     *
     * @param applyResolution An AspectRatio object specifying the option.
     */
    public final void setOptions(MatchTracker.AspectRatio applyResolution){
        this.worker.setStreamRatio(applyResolution);
    }

    /**
     * Passes the given aspect ratio to the tracker.
     *
     * @param applyResolution An AspectRatio object specifying the option.
     */
    public final void applyOptions(MatchTracker.AspectRatio applyResolution) {
        this.worker.setAspectRatio(applyResolution);

    }
    public final void setRunning(Boolean running){
        this.worker.setMinimapRotation(running);
    }

    /**
     * Passes the given path to the tracker as its map override.
     *
     * @param datapath The path to pass on.
     */
    public final void setDatapath(String datapath){
        this.worker.setMapOverride(datapath);
    }
}
