/*
 * Watches a game's video, taken either from a browser-driven stream or from a captured desktop
 * window, and records one match from it through OCR reads and OpenCV template matching.
 * monitorGame runs two loops in order. The first waits until ship or squad-count text appears,
 * fixing the map, ranked flag, OCR language and screen layout on the way. The second handles each
 * frame: it checks for end-of-game and death screens, reads placement, ring stage and kill count,
 * and matches the minimap against the map template to add position samples and ring markers.
 * Results go into the shared Bootstrap state, which also feeds the GUI unless headless, and after
 * the second loop a Match built from that state is saved when more than two samples exist;
 * shutdown clears the running flag so either loop stops at its next condition check.
 */
package au.ralsarex.apex;

import au.ralsarex.apex.GUI.MainGUI;
import au.ralsarex.apex.util.PlacementReader;
import au.ralsarex.apex.util.SaveFileUtil;
import au.ralsarex.apex.util.ApexMapMatcher;
import au.ralsarex.apex.util.ImageUtil;
import au.ralsarex.apex.util.OpenCvLoader;
import au.ralsarex.apex.util.WebDriverUtil;

import hidden.ApexHudCropper;
import hidden.MapName;
import hidden.Browserlog;
import hidden.Bootstrap;
import hidden.KillEvent;
import hidden.Segment;
import hidden.Match;
import hidden.MatchResult;
import hidden.OcrEngine;
import hidden.OcrMatch;
import hidden.OcrResult;
import hidden.RecordingState;
import hidden.PositionSample;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.springframework.stereotype.Component;

/**
 * monitors game and saves data
 */

@Component
public class ProcessCapture {
    /**
     * Single OCR engine for every text and number read. monitorGame switches it to Japanese before
     * each fallback read and back to English when that read fails, so it stays Japanese only after
     * a Japanese match. That choice outlives the pregame loop, and OcrEngine.getLanguage then
     * picks between the normal and Alt crops in the match loop.
     */
    private OcrEngine textReader = new OcrEngine();
    /**
     * Template matcher behind every matchWeighted call: the dropship and ring checks on the big
     * map, the map identification pass and per-frame minimap tracking. Its scores are compared in
     * monitorGame against fixed cut-offs of 0.38, 0.4, 0.45, 0.5, 0.65 and 0.7.
     */
    private hidden.TemplateMatcher mapMatcher = new hidden.TemplateMatcher();
    /**
     * Loop flag for both monitorGame loops. It is cleared by shutdown and by the menu, lobby and
     * champion checks, and monitorGame sets it back to true before its first loop.
     */
    private Boolean running = true;
    /**
     * Source of every screen crop and of desktop window capture. When its constructor throws
     * AWTException the warning is logged and this field keeps null.
     */
    private ApexHudCropper screenCapture;

    /**
     * Takes effect at the next loop condition check, so the frame being processed is finished
     * first, and the save step after the loops is still reached.
     */
    public void shutdown() {
        running = false;
    }

    /**
     * Only the screen capturer is built here; the OCR engine and template matcher come from the
     * field initialisers.
     */
    public ProcessCapture() {
        try {
            screenCapture = new ApexHudCropper();
        } catch (AWTException e) {
            Browserlog.logWarning("ScreenProcessToImage failed to initialise in ProcessCapture init", e);
        }
    }

    /**
     * Three ways toGrayscale folds a packed RGB value into one 0–255 level; every call in this
     * class passes LIGHTNESS.
     */
    enum GrayscaleMode {
        LIGHTNESS, LUMINANCE, AVERAGE
    }

    /**
     * invert black and white using pixel manipulation
     *
     * @param image BufferedImage
     * @return BufferedImage with inverted black and white
     */
    public static BufferedImage invertImage(BufferedImage image) {
        // Builds a negative of the image: each pixel's red, green and blue become 255 minus their
        // value. The target is TYPE_BYTE_GRAY, so each inverted colour is stored as a single gray
        // level; for example (10, 200, 30) becomes (245, 55, 225) before being written as gray.
        BufferedImage inverted = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int grayScale = toGrayscale(image.getRGB(x, y), GrayscaleMode.LIGHTNESS);
                int pixel = image.getRGB(x, y);
                // Color(int) sets alpha to opaque, so any transparency in the source is dropped.
                Color color = new Color(pixel);

                // invert the RGB data
                int red = (0xFF - color.getRed());
                int green = (0xFF - color.getGreen());
                int blue = (0xFF - color.getBlue());

                Color newColor = new Color(red, green, blue);

                int newColorInt = newColor.getRGB();
                inverted.setRGB(x, y, newColorInt);
            }
        }

        return inverted;
    }

    private static int invertPixel(int pixel) {
        Color color = new Color(pixel);

        // invert the RGB data
        int red = (0xFF - color.getRed());
        int green = (0xFF - color.getGreen());
        int blue = (0xFF - color.getBlue());

        Color newColor = new Color(red, green, blue);

        return newColor.getRGB();
    }

    /**
     * Turns a colour image into gray by luminance and then blanks dark pixels. Each channel is
     * normalised, raised to 2.2 to approximate linear light, weighted 0.2126/0.7152/0.0722, and
     * the sum raised back to 1/2.2 and scaled to 0–255; thresholdImage then keeps only levels
     * above threshold. Pure white stays 255, while pure red gives 0.2126^(1/2.2) ≈ 0.495, so 126,
     * which a threshold of 128 then turns to 0.
     */
    public static BufferedImage enhanceText(BufferedImage sourceImage, int threshold) {

        BufferedImage bw = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int row = 0; row < sourceImage.getWidth(); row++) {
            for (int col = 0; col < sourceImage.getHeight(); col++) {
                int rgb = sourceImage.getRGB(row, col);
                // Channels are unpacked by shifts and masks, so the alpha byte in the top 8 bits
                // plays no part.
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = (rgb & 0xFF);

                // Normalize R, G, B values
                double normalizedR = r / 255.0;
                double normalizedG = g / 255.0;
                double normalizedB = b / 255.0;

                // Convert from gamma-compressed RGB space to linear RGB space
                double linearR = Math.pow(normalizedR, 2.2);
                double linearG = Math.pow(normalizedG, 2.2);
                double linearB = Math.pow(normalizedB, 2.2);

                // Calculate luminance for this pixel
                double pixelLum = 0.2126 * linearR + 0.7152 * linearG + 0.0722 * linearB;

                // Convert back from linear RGB space to gamma-compressed RGB space
                int newPixel = (int) (255.0 * Math.pow(pixelLum, 1.0 / 2.2));

                // Convert back to a single int that represents our new pixel
                newPixel = (newPixel << 16) + (newPixel << 8) + newPixel;
                // The gray level is repeated into the red, green and blue bytes so the gray image
                // stores it as one level again; the int cast above truncates, so 126.15 becomes
                // 126.
                bw.setRGB(row, col, newPixel);
            }
        }
        return thresholdImage(bw, threshold);
    }

    /**
     * Returns a new gray image where each pixel whose lightness is strictly above threshold keeps
     * its value and all others become 0. With threshold 100 a lightness of 100 is zeroed and 101
     * is kept; a negative threshold keeps every pixel.
     */
    private static BufferedImage thresholdImage(BufferedImage sourceImage, int threshold) {
        BufferedImage thresholdImage = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int row = 0; row < sourceImage.getWidth(); row++) {
            for (int col = 0; col < sourceImage.getHeight(); col++) {
                int pixel = toGrayscale(sourceImage.getRGB(row, col), GrayscaleMode.LIGHTNESS);
                if (pixel > threshold) {
                    thresholdImage.setRGB(row, col, sourceImage.getRGB(row, col));
                } else {
                    thresholdImage.setRGB(row, col, 0);
                }
            }
        }
        return thresholdImage;
    }

    /**
     * Splits a packed RGB int into its three 0–255 channels and reduces them per mode; alpha is
     * masked away. LIGHTNESS and AVERAGE divide as ints before Math.round sees the value, so they
     * round down.
     */
    private static int toGrayscale(int rgbColor, GrayscaleMode mode) {
        int red = (rgbColor >> 16) & 0xFF;
        int green = (rgbColor >> 8) & 0xFF;
        int blue = (rgbColor) & 0xFF;

        int avg;

        switch (mode) {
            // For (255, 0, 0) the sum 255 halves to 127 in integer division, so pure red reads as
            // 127; pure white reads 255 and pure black 0.
            case LIGHTNESS: {
                // Lightness method: (max(red, green, blue) + min(red, green, blue)) / 2
                avg = (Math.round((Math.max(red, Math.max(green, blue)) + Math.min(red, Math.min(green, blue))) / 2));
                break;
            }
            case LUMINANCE: {
                // The float weights sum to 1.0, so the result stays in 0–255; (255, 0, 0) gives
                // round(53.55) = 54.
                avg = Math.round(0.21f * red + 0.72f * green + 0.07f * blue);
                break;
            }
            case AVERAGE:
            // Also the fallback for any other mode; (10, 20, 31) gives 61 / 3 = 20.
            default: {
                // Average method: (red + green + blue) / 3
                avg = (Math.round((red + green + blue) / 3));
                break;
            }
        }

        return avg;
    }

    private static BufferedImage swapBlackWhite(BufferedImage image) {
        int w = image.getWidth(); // image width
        int h = image.getHeight(); // image height
        BufferedImage invertedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w - 1; i++) {
            for (int j = 0; j < h - 1; j++) {
                invertedImg.setRGB(i, j, Color.black.getRGB());
            }
        }

        BufferedImage inverted = invertedImg;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                Color color = new Color(image.getRGB(x, y));
                if (color.equals(Color.white)) {
                    inverted.setRGB(x, y, Color.black.getRGB());
                } else if (color.equals(Color.black)) {
                    inverted.setRGB(x, y, Color.white.getRGB());
                } else {
                    inverted.setRGB(x, y, image.getRGB(x, y));
                }
            }
        }
        return inverted;
    }

    private static BufferedImage createBlackImage(int w, int h) {
        // image width and height
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w - 1; i++) {
            for (int j = 0; j < h - 1; j++) {
                img.setRGB(i, j, Color.black.getRGB());
            }
        }
        return img;
    }

    /**
     * Blocks the calling thread for one game and returns after both loops end: the match loop ends
     * on a menu, lobby, connecting or champion screen, on champion-select text after the first 30
     * seconds, or on shutdown. A null webDriver is allowed; it is created on first use when a
     * stream URL is set, and it is not used for desktop capture.
     */
    public void monitorGame(WebDriverUtil webDriver) throws Exception {
        // OpenCV's native library has to be loaded before any Mat exists, and the default map
        // template load right after this creates one.
        OpenCvLoader.loadOpenCv(); //initialise computer vision engine

        Browserlog.logInfo("Computer vision initialised");
        // Index of the position sample at which landing was detected; it goes to
        // Bootstrap.setLandingIndex and is saved as the match's rating.
        Integer currentTrackingIndex = 0;
        // Stormpoint is the assumed map until champion-select text or minimap identification picks
        // one; executedCheck stays false unless one of those confirms it.
        Mat currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("Stormpoint"));
        MapName currentMap = MapName.STORMPOINT;
        // Grows by one for each frame skipped by the tracking filters and resets to 1 when a
        // sample is saved. It sets the jump limit (scoreSkipMode × 100 pixels, capped by ring
        // stage) and, once past 40, the filter requires a score above 0.65 instead of a short
        // jump.
        int scoreSkipMode = 1;
        // A non-empty stream URL selects browser capture through WebDriverUtil, an empty one
        // selects desktop window capture with AWT; both loops make the same choice.
        String streamUrl = Bootstrap.getStreamUrl();

        //Handling Controls and initiating data
        Boolean waitingGameStart = true;
        // True once the map is known from champion-select text or from minimap identification.
        // While false, each minimap frame runs the identification pass and no position is tracked.
        boolean executedCheck = false;
        // Map location of the previous in-ship sample; two such points give the dropship line.
        Point previousShipPoint = null;
        Date startDate = null;
        // Set by the first death text and not cleared anywhere in this method, so after a death
        // the stage 0–4 path tries the larger per-map size first for the rest of the game.
        Boolean playerIsDeadAnimation = false;
        // Ring markers collected so far. It grows across frames from detectRings and is replaced
        // by the list keepDarkCandidates returns, then merged per ring level.
        List<OcrMatch> foundmarkers = new ArrayList<>();
        // Holds at most one merged marker per ring level up to ringPosition; it is rebuilt from
        // scratch at each merge and saved as the match's highlights.
        List<OcrMatch> playerLocationStack = new ArrayList<>();
        // Current ring stage, 0 before any is read and 1–6 after. It chooses the dropship search
        // (0), the big-map ring search (1–3), the minimap size and the jump limit cap.
        int ringPosition = 0;
        ApexMapMatcher ringDetector = new ApexMapMatcher();
        // Time of the last saved sample, used only to print the loop time between saved samples.
        Date testLoopTime = new Date();
        PlacementReader placementReader = new PlacementReader(screenCapture, textReader);
        // False until a percentage sign in the nameplate or a ring-stage read shows the player has
        // landed; until then the jump limit is 1000, so moves during the drop pass the distance
        // filter.
        Boolean hasLanded = false;
        // Finds the dropship line on the big map at stage 0; its static lineThrough builds the
        // line from two in-ship samples.
        final MainGUI.DropshipDetector lineDetector = new MainGUI.DropshipDetector();
        // True once the ranked or unranked squad text has been read; while false and the game is
        // not ranked, the match loop probes both squad-count crops each frame.
        Boolean gotRankStat = false;

        // Black-and-white image of the current map, loaded on first use and reused afterwards; a
        // black pixel at a matched location marks that location as allowed.
        BufferedImage localMapBWTrace = null;
        Boolean playerIsDead = false;
        // Set once the whole-team text appears. It stops further placement reads from the death
        // screen and keeps the death checks running on every frame.
        Boolean drowning = false;
        // Resetting here means only a shutdown call made while this method runs stops it.
        running = true;
        // Once true, the match loop no longer re-tests the screen layout. It is set from the local
        // window size in the pregame loop and again when three samples exist, which freezes
        // whichever layout produced them.
        Boolean alternateRes = false;
        Boolean playerIsAlive = false;
        Browserlog.logInfo("Waiting for game start");
        System.out.println("Waiting for game start");
        // 0 while a desktop window is found and -1 when no frame arrives; it only selects the
        // status text shown in the GUI.
        int windowCaptureMethod = 0;
        while (running && waitingGameStart) {
            BufferedImage frame = null;
            if (StringUtils.isNotEmpty(streamUrl)) {
                // The driver is created once and kept in the parameter, so later iterations and
                // the match loop reuse it.
                if (webDriver == null) {
                    //For web driver screen captures, mainly used for the web based app
                    webDriver = new WebDriverUtil(Bootstrap.isHeadless(), streamUrl);
                }
                // if capture is by canvas image read directly from stream of web bytes received
                frame = webDriver.captureVideoFrame();
            } else {
                //For desktop based screen captures with AWT
                Browserlog desktopWindow = screenCapture.captureWindow(streamUrl);
                // A window without an image counts as no window: frame stays null and the status
                // becomes CANNOT_FIND_WINDOW.
                if (desktopWindow != null && desktopWindow.getImage() != null) {
                    if (windowCaptureMethod == -1) {
                        windowCaptureMethod = 0;
                    }
                    frame = screenCapture.cropGameWindowDefault(desktopWindow, streamUrl);
                }
            }

            if (frame != null) {
                // Only desktop capture can set the 16:10 layout here, since the test needs an
                // empty stream URL.
                if (alternateRes == false) {
                    if (Bootstrap.getStreamUrl().isEmpty() && Bootstrap.isAlternateResolution()) {
                        //16:10 window detected locally by its size
                        alternateRes = true;
                        System.out.println("1610 resolution was detected locally by window size");
                    }
                }
                BufferedImage croppedImage = screenCapture.cropTopLeft(frame);
                String croppedText = textReader.recognize(croppedImage);
                // The top-left crop carries the champion-select text; the ranked marker found
                // there fixes the ranked flag before the game starts.
                if (croppedText.contains(OcrEngine.textFor(OcrEngine.GameScreen.RANKED))) {
                    Bootstrap.setRanked(true);
                    gotRankStat = true;
                    System.out.println("Ranked game detected");
                }
                // reading text of image
                if (croppedText.contains("STORM")) {
                    // The Stormpoint version comes from the stream's video id: an id below
                    // 1964374957 loads STORMPOINT and any other id STORMPOINT_19. A missing id, an
                    // id that does not parse as an int (one above 2147483647, for example) or any
                    // exception while parsing also falls back to STORMPOINT_19.
                    try {
                        WebDriverUtil.StreamTarget streamTarget = WebDriverUtil.parseStreamUrl(streamUrl);
                        if (streamTarget.getVideoId() != null) {
                            if (Integer.parseInt(streamTarget.getVideoId()) < 1964374957) {
                                currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("Stormpoint"));
                                currentMap = MapName.STORMPOINT;

                            } else {
                                currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("Stormpoint19"));
                                currentMap = MapName.STORMPOINT_19;

                            }
                        } else {
                            currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("Stormpoint19"));
                            currentMap = MapName.STORMPOINT_19;
                        }
                    } catch (Exception e) {
                        currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("Stormpoint19"));
                        currentMap = MapName.STORMPOINT_19;
                    }
                    // Each map branch sets three holders together, the local template, Bootstrap's
                    // map and the ring detector's map, so later template matches and ring
                    // detection work on the same map.
                    executedCheck = true;
                    Bootstrap.setMap(currentMap);
                    ringDetector.setMap(currentMap);
                    System.out.println("Champ Select Map detection Value: " + croppedText);
                } else if (croppedText.contains("EDGE")) {
                    currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("WorldsEdge"));
                    executedCheck = true;
                    currentMap = MapName.WORLDSEDGE;
                    Bootstrap.setMap(currentMap);
                    ringDetector.setMap(currentMap);
                    System.out.println("Champ Select Map detection Value: " + croppedText);
                } else if (croppedText.contains("BROKEN")) {
                    currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("BrokenMoon"));
                    executedCheck = true;
                    currentMap = MapName.BROKENMOON;
                    Bootstrap.setMap(currentMap);
                    ringDetector.setMap(currentMap);
                    System.out.println("Champ Select Map detection Value: " + croppedText);
                } else if (croppedText.contains("OLYMPUS")) {
                    currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("Olympus"));
                    executedCheck = true;
                    currentMap = MapName.OLYMPUS;
                    Bootstrap.setMap(currentMap);
                    ringDetector.setMap(currentMap);
                    System.out.println("Champ Select Map detection Value: " + croppedText);
                } else if (croppedText.contains("KINGS") || croppedText.contains("CANYON")) {
                    // The branches are tried in order and the first substring found wins, so text
                    // holding both STORM and EDGE selects Stormpoint.
                    currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.fromIdentifier("KingsCanyon"));
                    executedCheck = true;
                    currentMap = MapName.KINGSCANYON;
                    Bootstrap.setMap(currentMap);
                    ringDetector.setMap(currentMap);
                    System.out.println("Champ Select Map detection Value: " + croppedText);
                }
                // Two passes over the same frame: pass 0 with the 16:9 layout and pass 1 with the
                // alternate resolution, each setting made before its crops are taken. The loop
                // stops after the pass that detects ship or squad text, so the setting left behind
                // is the layout that matched, or the alternate one when neither did.
                int ocrIndex = 0;
                while (ocrIndex < 2 && waitingGameStart) {
                    if (ocrIndex == 0) {
                        Bootstrap.setAlternateResolution(false);
                    } else {
                        Bootstrap.setAlternateResolution(true);
                    }
                    // Banner text naming ping, suggest or launch means the player is in the ship,
                    // which ends the wait.
                    BufferedImage outOfShipImage = screenCapture.cropBanner(frame);
                    String textOfImage = textReader.recognize(outOfShipImage);

                    if (StringUtils.containsIgnoreCase(textOfImage, OcrEngine.textFor(OcrEngine.GameScreen.PING))
                            || StringUtils.containsIgnoreCase(textOfImage, OcrEngine.textFor(OcrEngine.GameScreen.SUGGEST))
                            || StringUtils.containsIgnoreCase(textOfImage, OcrEngine.textFor(OcrEngine.GameScreen.LAUNCH))) {
                        System.out.println("DETECTED IN SHIP");
                        waitingGameStart = false;
                    } else {
                        // Japanese is tried on the header crop instead; after a match here the
                        // engine stays in Japanese for the rest of the game.
                        textReader.useJapanese();
                        outOfShipImage = screenCapture.cropHeader(frame);
                        textOfImage = textReader.recognize(outOfShipImage);
                        if (StringUtils.containsIgnoreCase(textOfImage, OcrEngine.textFor(OcrEngine.GameScreen.PING))
                                || StringUtils.containsIgnoreCase(textOfImage, OcrEngine.textFor(OcrEngine.GameScreen.SUGGEST))
                                || StringUtils.containsIgnoreCase(textOfImage, OcrEngine.textFor(OcrEngine.GameScreen.LAUNCH))) {
                            System.out.println("DETECTED IN SHIP");
                            System.out.println("JAPANESE LANGUAGE DETECTED");
                            waitingGameStart = false;
                        } else {
                            textReader.useEnglish();
                        }
                    }
                    // Squad-count text in the weapon-slot crop marks a ranked game and in the alt
                    // crop an unranked one; each has a Japanese fallback on the matching
                    // ability-bar crop.
                    if (waitingGameStart) {
                        outOfShipImage = screenCapture.cropWeaponSlot(frame);
                        textOfImage = textReader.recognize(outOfShipImage);
                        // Spaces are stripped before the contains test so the match does not
                        // depend on where the OCR splits words.
                        textOfImage = textOfImage.replace(" ", "");
                        textOfImage = textOfImage.trim();
                        if (textOfImage.contains(OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT))) {
                            Bootstrap.setRanked(true);
                            System.out.println("RANKED GAME DETECTED");
                            gotRankStat = true;
                            waitingGameStart = false;
                        } else {
                            textReader.useJapanese();
                            outOfShipImage = screenCapture.cropAbilityBar(frame);
                            textOfImage = textReader.recognize(outOfShipImage);
                            textOfImage = textOfImage.replace(" ", "");
                            textOfImage = textOfImage.trim();
                            if (textOfImage.contains(OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT))) {
                                System.out.println("JAPANESE LANGUAGE DETECTED");
                                Bootstrap.setRanked(true);
                                System.out.println("RANKED GAME DETECTED");
                                gotRankStat = true;
                                waitingGameStart = false;
                            } else {
                                textReader.useEnglish();
                            }
                        }
                        // This check runs after the ranked check whatever its result; if both
                        // crops match, the later setRanked(false) is the value kept.
                        outOfShipImage = screenCapture.cropWeaponSlotAlt(frame);
                        textOfImage = textReader.recognize(outOfShipImage);
                        textOfImage = textOfImage.replace(" ", "");
                        textOfImage = textOfImage.trim();
                        if (textOfImage.contains(OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT))) {
                            Bootstrap.setRanked(false);
                            gotRankStat = true;
                            waitingGameStart = false;
                        } else {
                            textReader.useJapanese();
                            outOfShipImage = screenCapture.cropAbilityBarAlt(frame);
                            textOfImage = textReader.recognize(outOfShipImage);
                            textOfImage = textOfImage.replace(" ", "");
                            textOfImage = textOfImage.trim();
                            if (textOfImage.contains(OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT))) {
                                System.out.println("JAPANESE LANGUAGE DETECTED");
                                Bootstrap.setRanked(false);
                                gotRankStat = true;
                                waitingGameStart = false;
                            } else {
                                textReader.useEnglish();
                            }
                        }
                    }
                    ocrIndex++;
                }
            } else {
                // With no frame the wait goes on and the status reports that the window cannot be
                // found.
                windowCaptureMethod = -1;
            }
            if (!Bootstrap.isHeadless()) {

                if (windowCaptureMethod == -1) {
                    MainGUI.setStatus(RecordingState.CANNOT_FIND_WINDOW.getMessage());
                } else if (windowCaptureMethod == 0) {
                    MainGUI.setStatus(RecordingState.WAITING_GAME_START.getMessage());
                } else if (windowCaptureMethod == 1) {
                    MainGUI.setStatus(RecordingState.WAITING_PLAYER_TO_LAND.getMessage());
                }
            }
        }
        // When no champion-select text named a map, the GUI map is cleared and the match loop
        // identifies the map from the minimap.
        if (executedCheck == false) {
            if (!Bootstrap.isHeadless()) {
                MainGUI.clearMap();
            }
        }
        Browserlog.logInfo("Pregame check complete");
        if (!Bootstrap.isHeadless()) {
            MainGUI.setStatus(RecordingState.NONE.getMessage());
        }
        // Start of the 30-second window during which champion-select text is not taken as the end
        // of a game.
        Date pregameCheckTime = new Date();
        // Cleared by every end-of-game check; the champion-select check clears only this, leaving
        // running true.
        Boolean matching = true;

        while (running && matching) {

            //tracking and display
            if (startDate == null) {
                // Set on the first pass only; every position sample and death marker stores
                // milliseconds since this moment, and the saved match uses it as its date and as
                // the start of its duration.
                startDate = new Date();
            }
            BufferedImage frame = null;
            if (StringUtils.isNotEmpty(streamUrl)) {
                if (webDriver == null) {
                    //For web driver screen captures, mainly used for the web based app
                    webDriver = new WebDriverUtil(Bootstrap.isHeadless(), streamUrl);
                }
                // if capture is by canvas image read directly from stream of web bytes received
                frame = webDriver.captureVideoFrame();
            } else {
                //For desktop based screen captures with AWT
                Browserlog desktopWindow = screenCapture.captureWindow(streamUrl);
                if (desktopWindow != null && desktopWindow.getImage() != null) {
                    frame = screenCapture.cropGameWindowDefault(desktopWindow, streamUrl);
                }
            }
            if (frame != null) {
                Date newTestLoopTime = new Date();

                // after 30 seconds, watch for champ select which means the previous game has ended
                if (newTestLoopTime.getTime() - pregameCheckTime.getTime() > 30 * 1000) {
                    BufferedImage champCroppedImage = screenCapture.cropTopLeft(frame);
                    String champCroppedText = textReader.recognize(champCroppedImage);
                    if (champCroppedText.contains(OcrEngine.textFor(OcrEngine.GameScreen.RANKED))
                            || champCroppedText.contains("STORM")
                            || champCroppedText.contains("EDGE")
                            || champCroppedText.contains("BROKEN")
                            || champCroppedText.contains("OLYMPUS")
                            || champCroppedText.contains("KINGS")
                            || champCroppedText.contains("CANYON")
                    ) {
                        System.out.println("DETECTED CHAMP SELECT, PREVIOUS GAME HAS ENDED");
                        // Only matching is cleared here, so running stays true; the loop ends and
                        // the data is saved as usual.
                        matching = false;
                    }
                }
                // Decides whether the tracking half below runs for this frame.
                boolean screenState = false;
                BufferedImage croppedImage = screenCapture.cropSquadNames(frame);
                // bright corners of the squad names crop (at most one dark) mean the minimap is shown,
                // as MatchTracker.isBlackBorder reads the same crop
                if (hasDarkCorners(croppedImage)) {
                    screenState = true;
                    // Seeing this view again clears the death flag, so position tracking resumes.
                    playerIsDead = false;
                } else {
                    // A passing corner test on this crop is taken as a 16:10 screen.
                    BufferedImage newtestImage = ApexHudCropper.cropInventorySlot(frame);
                    // Layout switching stops once alternateRes is true, whether from the local
                    // window size or after three saved samples.
                    if (alternateRes == false) {
                        if (Bootstrap.isAlternateResolution()) {
                            Bootstrap.setAlternateResolution(false);
                            // While in 16:10, this switches to 16:9 and repeats the squad-names
                            // test; 16:9 is kept only if that test passes, otherwise 16:10 is
                            // restored. screenState stays false for this frame either way.
                            BufferedImage testImage = screenCapture.cropSquadNames(frame);
                            boolean singledisableBB = hasDarkCorners(testImage);
                            if (singledisableBB) {
                                System.out.println("Changed back to 16:9 resolution");
                            } else {
                                Bootstrap.setAlternateResolution(true);
                            }
                        } else if (hasDarkCorners(newtestImage)) {
                            System.out.println("detected 16:10 resolution");
                            //value only TRUE if user has 16:10 resoluation
                            Bootstrap.setAlternateResolution(true);
                        }
                    }
                }
                // Death, end-of-game and big-map checks run whenever the minimap view is absent,
                // and keep running while the player is dead or the whole team is down.
                if (!screenState || playerIsDead || drowning) {
                    BufferedImage deadZoneText = screenCapture.cropTeamPanel(frame);
                    String deathString = textReader.recognize(deadZoneText);
                    deathString = deathString.replace(" ", "");
                    deathString = deathString.trim();
                    // The whole-team text is handled once, since drowning blocks a second entry.
                    if (deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.PLAYER_DEAD_2)) && drowning == false) {
                        System.out.println("Whole team dead");
                        drowning = true;
                        playerIsDead = true;
                    }
                    if (deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.PLAYER_DEAD_1)) || deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.PLAYER_DEAD_2))) {
                        // Either death text sets the flag that selects the larger minimap size;
                        // playerIsDead is cleared only by the view test above.
                        playerIsDeadAnimation = true;
                        if (playerIsDead == false) {
                            System.out.println("Player Died");
                            playerIsDead = true;
                        }
                        if (drowning == false) {
                            //update the placement unless the whole team is dead
                            BufferedImage placementImage;
                            // Ranked may be null, hence the explicit null test; the crop differs
                            // by ranked mode and OCR language.
                            if (Bootstrap.isRanked() != null && Bootstrap.isRanked()) {
                                if (OcrEngine.getLanguage() == OcrEngine.OcrLanguage.ENGLISH) {
                                    placementImage = screenCapture.cropLegendPortraitRanked(frame);
                                } else {
                                    placementImage = screenCapture.cropLegendPortraitRankedAlt(frame);
                                }
                            } else {
                                if (OcrEngine.getLanguage() == OcrEngine.OcrLanguage.ENGLISH) {
                                    placementImage = screenCapture.cropLegendPortrait(frame);
                                } else {
                                    placementImage = screenCapture.cropLegendPortraitAlt(frame);
                                }
                            }

                            // Placement is written only on change, so Bootstrap keeps the last
                            // differing value read.
                            int placement = placementReader.readPlacement(placementImage);
                            if (placement != Bootstrap.getPlacement()) {
                                Bootstrap.setPlacement(placement);
                                System.out.println("UPDATE PLACEMENT WHILE DEAD: " + placement);
                            }
                        }
                        // mark the death with an event at 0,0 unless the last event already is one
                        if (!Bootstrap.getEvents().isEmpty() && !Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).isAtOrigin()) {
                            // The empty-list guard means no death marker is added before the first
                            // position sample, and its timestamp is measured from startDate like
                            // every sample.
                            PositionSample event = new PositionSample();
                            event.setPosition(new Point(0, 0));
                            Date timeDeath = new Date();
                            event.setTimestamp(timeDeath.getTime() - startDate.getTime());
                            Bootstrap.getEvents().add(event);

                            if (!Bootstrap.isHeadless()) {
                                MainGUI.MapView.setEvents(Bootstrap.getEvents());
                                MainGUI.refreshMap();
                            }
                        }
                    }
                    // Main menu or lobby text in the team panel ends both loops; the data is still
                    // saved after the loop.
                    if (deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_1_PLAY))
                            || deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_2_SEASONAL))
                            || deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.LOBBY))
                            || deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.LOBBY_FINISHED))
                            || deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_5_STORE))
                            || deathString.contains(OcrEngine.textFor(OcrEngine.GameScreen.MAINMENU_4_LOADOUT))
                    ) {
                        System.out.println("text:" + deathString);

                        System.out.println("In Main menu, stop recording");
                        if (running) {
                            running = false;
                        }
                        matching = false;
                    }
                    BufferedImage endConnectTextImage = screenCapture.cropCenterMessage(frame);
                    String endConnectText = textReader.recognize(endConnectTextImage);
                    // Connecting, menu or lobby text in the centre message also ends recording.
                    if (endConnectText.contains("CONNECTING")
                            || endConnectText.contains("MENU")
                            || endConnectText.contains("LOBBY")
                    ) {
                        System.out.println("Game Ended");
                        if (running) {
                            running = false;
                        }
                        matching = false;
                    }
                    // Any of the three forms sets placement to 1 and ends recording.
                    BufferedImage youAreTheImage = screenCapture.cropChampionBanner(frame);
                    String youAreTheString = textReader.recognize(youAreTheImage);
                    if (youAreTheString.contains("YOUARETHE")
                            || youAreTheString.contains("YOUARE")
                            || youAreTheString.contains("ARETHE")
                    ) {
                        System.out.println("YOU ARE THE CHAMPION");
                        if (running) {
                            running = false;
                        }
                        Bootstrap.setPlacement(1);
                        matching = false;
                    }
                    // A CHAMPION read in the loot-prompt crop is a second route to the same win
                    // result.
                    BufferedImage championImage = screenCapture.cropLootPrompt(frame);
                    String championString = textReader.recognize(championImage);
                    if (championString.contains("CHAMPION")
                    ) {
                        System.out.println("YOU ARE THE CHAMPION");
                        if (running) {
                            running = false;
                        }
                        Bootstrap.setPlacement(1);
                        matching = false;
                    }
                    // This crop is matched against the map template below, and feeds both the
                    // dropship-line and the ring-marker searches.
                    BufferedImage dropshipImage = screenCapture.cropSquareIcon(frame);
                    Mat dropshipMat = ImageUtil.toMat(dropshipImage);
                    //If the round counter hasnt been detected yet and we havent found the ship line
                    if (ringPosition == 0 && Bootstrap.getShipLine() == null) {
                        // Line detection runs on a 512 × 512 copy, while map verification uses a
                        // 2048 × 2048 copy.
                        Mat preprocessedDropshipMat = ImageUtil.resizeMat(dropshipMat, 4 * 128, 4 * 128);
                        Segment newShipLine = lineDetector.detectDropshipLine(preprocessedDropshipMat);
                        if (newShipLine != null) {
                            //checks the map data for similarity, cropped to remove borders around the edges
                            Mat croppedMat = ImageUtil.resizeMat(dropshipMat, 4 * 512, 4 * 512);
                            BufferedImage goodImage = ApexMapMatcher.toBufferedImage(croppedMat);
                            // A 20-pixel border is cut from each side, so the 2048 × 2048 image
                            // becomes 2008 × 2008 before it is matched against the map template.
                            BufferedImage croppedGoodImage = goodImage.getSubimage(20, 20, croppedMat.width() - 40, croppedMat.height() - 40);
                            MatchResult shipResult = mapMatcher.matchWeighted(ImageUtil.toMat(croppedGoodImage), hidden.TemplateMatcher.loadMapMat(currentMap), null, false, false, null);
                            // Both the line and the map check must pass; a line from a frame
                            // scoring 0.4 or less is dropped, and the search repeats each frame
                            // while no line is stored and ringPosition is 0.
                            if (shipResult.getMatchScore() > 0.4) {
                                //the line was found on a quarter size image, so scale it back up
                                Segment validLineSegment = new Segment(
                                        new Point(newShipLine.getStart().x * 4, newShipLine.getStart().y * 4),
                                        new Point(newShipLine.getEnd().x * 4, newShipLine.getEnd().y * 4)
                                );
                                System.out.println("Found ship path from map image");
                                Bootstrap.setShipLine(validLineSegment);
                            }
                        }
                    }
                    // Ring markers are searched on the big map only during stages 1–3, on a 1024 ×
                    // 1024 copy.
                    if ((ringPosition == 1 || ringPosition == 2 || ringPosition == 3)) {
                        Mat croppedMat = ImageUtil.resizeMat(dropshipMat, 4 * 256, 4 * 256);
                        //Circle Detection
                        List<OcrMatch> allPlayers = ringDetector.detectRings(croppedMat, ringPosition, true);
                        // Found rings are kept only if the same frame's big map scores above 0.4
                        // against the template, using the same 2008 × 2008 border crop as the
                        // dropship check.
                        if (allPlayers.size() > 0) {
                            //cropped to remove borders around the edges
                            Mat croppedGoodMat = ImageUtil.resizeMat(dropshipMat, 4 * 512, 4 * 512);
                            BufferedImage croppedGoodImage = ApexMapMatcher.toBufferedImage(croppedGoodMat);
                            croppedGoodImage = croppedGoodImage.getSubimage(20, 20, croppedGoodMat.width() - 40, croppedGoodMat.height() - 40);
                            MatchResult shipResult = mapMatcher.matchWeighted(ImageUtil.toMat(croppedGoodImage), hidden.TemplateMatcher.loadMapMat(currentMap), null, false, false, null);
                            if (shipResult.getMatchScore() > 0.4) {
                                System.out.println("Found zone from fullmap shown");
                                // New markers are added to the running list rather than replacing
                                // it, so mergeCandidates sees every marker gathered so far.
                                foundmarkers.addAll(allPlayers);
                                playerLocationStack.clear();
                                if (ringPosition > 0) {
                                    // One merge per ring level from 1 up to ringPosition, each
                                    // with that level's radius; a null result adds nothing, so the
                                    // stack holds at most one marker per level.
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 1, ringDetector.getOuterRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                if (ringPosition >= 2) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 2, ringDetector.getMidRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                if (ringPosition >= 3) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 3, ringDetector.getInnerRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                if (ringPosition >= 4) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 4, ringDetector.getCoreRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                if (ringPosition >= 5) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 5, ringDetector.getCenterRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                Bootstrap.setTrackedMarkers(playerLocationStack);
                            }
                        }
                    }

                    if (playerIsDead) {
                        BufferedImage deadZone = screenCapture.cropCharacterIcon(frame);
                        // While dead, the character-icon crop can still pass the corner test,
                        // letting the tracking half run so ring markers keep updating; position
                        // samples are not saved while dead.
                        screenState = hasDarkCorners(deadZone);
                    }
                }
                // now knows the players is still in the match so now looks for minimap
                if (screenState == true) {
                    // Landing is detected once, either by a percentage sign in a nameplate read
                    // above 80 confidence or, further down, by the first ring-stage read.
                    if (hasLanded == false) {
                        BufferedImage roundTextImage = screenCapture.cropNameplate(frame);
                        OcrResult landedRead = textReader.recognizeWord(roundTextImage);
                        if (landedRead.getConfidence() > 80 && StringUtils.containsIgnoreCase(landedRead.getText(), "%")) {
                            System.out.println("Player has landed from initial drop");
                            // The landing index is the last saved sample; with no samples size() -
                            // 1 is -1, which is raised to 0.
                            currentTrackingIndex = Bootstrap.getEvents().size() - 1;
                            hasLanded = true;
                            if (currentTrackingIndex < 0) {
                                currentTrackingIndex = 0;
                            }
                            Bootstrap.setLandingIndex(currentTrackingIndex);
                        }
                    }

                    // Ranked placement comes from the weapon-slot or ability-bar crop by language,
                    // and a changed value also reasserts the ranked flag.
                    if (Bootstrap.isRanked()) {

                        BufferedImage placementImage;
                        if (OcrEngine.getLanguage() == OcrEngine.OcrLanguage.ENGLISH) {
                            placementImage = screenCapture.cropWeaponSlot(frame);
                        } else {
                            placementImage = screenCapture.cropAbilityBar(frame);
                        }
                        int placement = placementReader.readPlacement(placementImage);
                        if (placement != Bootstrap.getPlacement()) {
                            Bootstrap.setPlacement(placement);
                            Bootstrap.setRanked(true);

                        }
                    } else if (!Bootstrap.isRanked()) {

                        // While the mode is unknown, both squad-count crops are probed each frame;
                        // the unranked probe runs second, so it wins when both match.
                        if (gotRankStat == false) {
                            BufferedImage rankedTest;
                            if (OcrEngine.getLanguage() == OcrEngine.OcrLanguage.ENGLISH) {
                                rankedTest = screenCapture.cropWeaponSlot(frame);
                            } else {
                                rankedTest = screenCapture.cropAbilityBar(frame);
                            }
                            String rankedTestString = textReader.recognize(rankedTest).trim();
                            if (rankedTestString.contains(OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT))) {
                                Bootstrap.setRanked(true);
                                gotRankStat = true;
                                System.out.println("RANKED GAME DETECTED");
                            }
                            BufferedImage unrankedtest;
                            if (OcrEngine.getLanguage() == OcrEngine.OcrLanguage.ENGLISH) {
                                unrankedtest = screenCapture.cropWeaponSlotAlt(frame);
                            } else {
                                unrankedtest = screenCapture.cropAbilityBarAlt(frame);
                            }
                            String unrankedTestString = textReader.recognize(unrankedtest).trim();
                            if (unrankedTestString.contains(OcrEngine.textFor(OcrEngine.GameScreen.SQUADLEFT))) {
                                Bootstrap.setRanked(false);
                                gotRankStat = true;
                                System.out.println("UNRANKED GAME DETECTED");
                            }
                        }
                        BufferedImage placementImage;
                        if (OcrEngine.getLanguage() == OcrEngine.OcrLanguage.ENGLISH) {
                            placementImage = screenCapture.cropWeaponSlotAlt(frame);
                        } else {
                            placementImage = screenCapture.cropAbilityBarAlt(frame);
                        }
                        // Unranked placement is read from the alt crops, and a changed value also
                        // sets ranked to false.
                        int placement = placementReader.readPlacement(placementImage);
                        if (placement != Bootstrap.getPlacement()) {
                            Bootstrap.setPlacement(placement);
                            Bootstrap.setRanked(false);
                        }
                    }

                    BufferedImage placementImage;
                    if (Bootstrap.isRanked() != null && Bootstrap.isRanked()) {
                        if (OcrEngine.getLanguage() == OcrEngine.OcrLanguage.ENGLISH) {
                            placementImage = screenCapture.cropWeaponSlot(frame);
                        } else {
                            placementImage = screenCapture.cropAbilityBar(frame);
                        }
                    } else {
                        if (OcrEngine.getLanguage() == OcrEngine.OcrLanguage.ENGLISH) {
                            placementImage = screenCapture.cropWeaponSlotAlt(frame);
                        } else {
                            placementImage = screenCapture.cropAbilityBarAlt(frame);
                        }
                    }
                    int placement = placementReader.readPlacement(placementImage);
                    if (placement != Bootstrap.getPlacement()) {
                        Bootstrap.setPlacement(placement);
                    }

                    // The ring text is read from a different crop while dead.
                    BufferedImage stormyRound;
                    if (!playerIsDead) {
                        stormyRound = screenCapture.cropHealthText(frame);
                    } else {
                        stormyRound = screenCapture.cropRespawnTimer(frame);
                    }
                    // Vertical bars are turned into 1 so that a 1 read as a bar still counts as
                    // that digit.
                    String roundStringText = textReader.recognize(stormyRound).replaceAll("\\|", "1");
                    // ring shown as text with its number
                    if (roundStringText.contains(OcrEngine.textFor(OcrEngine.GameScreen.ROUND_CLOSING_pt1))
                            || roundStringText.contains(OcrEngine.textFor(OcrEngine.GameScreen.ROUND_CLOSING_pt2))) {
                        // Digits are tested from 1 up to 6 and the first found wins: text holding
                        // a 3 but no 1 or 2 sets 3, while text holding both 1 and 3 sets 1.
                        if (roundStringText.contains("1")) {
                            ringPosition = 1;
                        } else if (roundStringText.contains("2")) {
                            ringPosition = 2;
                        } else if (roundStringText.contains("3")) {
                            ringPosition = 3;
                        } else if (roundStringText.contains("4")) {
                            ringPosition = 4;
                        } else if (roundStringText.contains("5")) {
                            ringPosition = 5;
                        } else if (roundStringText.contains("6")) {
                            ringPosition = 6;
                        }
                        if (hasLanded == false) {
                            // a ring value means the player has landed, save a landing event so that the images can be matched.
                            if (Bootstrap.getEvents().size() - 1 > 0) {
                                currentTrackingIndex = Bootstrap.getEvents().size() - 1;
                            } else {
                                currentTrackingIndex = 0;
                            }
                            hasLanded = true;
                            System.out.println("Detected player landed because round value");
                            Bootstrap.setLandingIndex(currentTrackingIndex);
                        }
                    } else if (roundStringText.contains(OcrEngine.textFor(OcrEngine.GameScreen.FINAL_ROUND))) {
                        // The final-round text sets stage 6 directly.
                        ringPosition = 6;
                    } else {
                        //no ring text, so read the ring number on its own
                        BufferedImage ringImage;
                        if (!playerIsDead) {
                            ringImage = screenCapture.cropPingIndicator(frame);
                        } else {
                            ringImage = screenCapture.cropPingIndicatorAlt(frame);
                        }
                        // Without ring text, the single ring digit is read from the ping-indicator
                        // crop; only a read above 90 confidence that is exactly one of 1–6 changes
                        // the stage.
                        OcrResult ocrResult = textReader.recognizeNumber(ringImage, 1, true);
                        if (ocrResult.getConfidence() > 90) {
                            if (ocrResult.getText().equals("1")) {
                                ringPosition = 1;
                            } else if (ocrResult.getText().equals("2")) {
                                ringPosition = 2;
                            } else if (ocrResult.getText().equals("3")) {
                                ringPosition = 3;
                            } else if (ocrResult.getText().equals("4")) {
                                ringPosition = 4;
                            } else if (ocrResult.getText().equals("5")) {
                                ringPosition = 5;
                            } else if (ocrResult.getText().equals("6")) {
                                ringPosition = 6;
                            }
                            if (hasLanded == false) {
                                // a ring value means the player has landed, save a landing event so that the images can be matched.
                                if (Bootstrap.getEvents().size() - 1 > 0) {
                                    currentTrackingIndex = Bootstrap.getEvents().size() - 1;
                                } else {
                                    currentTrackingIndex = 0;
                                }
                                hasLanded = true;
                                System.out.println("Detected player landed because round value");
                                Bootstrap.setLandingIndex(currentTrackingIndex);
                            }
                        }
                    }

                    //kills
                    BufferedImage killNumber;
                    // Kill-count crop: the ranked layout uses the beast-panel crop, every other
                    // case the alt squad-panel crop.
                    if (Bootstrap.isRanked() != null && Bootstrap.isRanked()) {
                        killNumber = screenCapture.cropBeastPanel(frame);
                    } else {
                        killNumber = screenCapture.cropSquadPanelAlt(frame);
                    }


                    BufferedImage killNumberAdjustedScore = killNumber;
                    boolean findingSpace = true;

                    int newblankCounter = 0;
                    int startPos = 0;
                    int stopPos = 0;
                    int totalStartPos = 0;
                    boolean hasDetectedNumber = false;

                    // Per-image threshold; in the scan below, pixels at or above it count as
                    // bright.
                    int grayscaleThreshold = OcrEngine.computeThreshold(killNumberAdjustedScore);

                    // Scans columns left to right to isolate the kill digits: a run of more than
                    // six bright columns comes first, the number starts at the first dim column
                    // after it, and the scan stops once a bright column is followed by more than
                    // three dim ones. For a 30-pixel-high crop with columns 0–7 bright, 8–10 dim,
                    // 11–15 bright and 16–19 dim, startPos is 9 and at x = 19 stopPos is 19 − 9 +
                    // 1 = 11.
                    for (int x = 0; x != killNumberAdjustedScore.getWidth() && findingSpace; x++) {

                        // Counts the pixels at or above the threshold in this column.
                        int blackCount = 0;
                        for (int y = 0; y < killNumberAdjustedScore.getHeight(); y++) {
                            int currentPixel = killNumberAdjustedScore.getRGB(x, y);
                            int currentPixelGray = toGrayscale(currentPixel, GrayscaleMode.LIGHTNESS);

                            //If number is equal to or higher than threshold will be white by definition of what it is,
                            //then it will be considered not black.

                            if (currentPixelGray >= grayscaleThreshold) {
                                blackCount++;
                            }
                        }
                        // A column counts as bright when at least a third of its pixels are; a
                        // height of 30 needs 10, and 31 also needs 10 by integer division.
                        if (blackCount >= killNumberAdjustedScore.getHeight() / 3) {
                            //Starts counting potential blank spaces.
                            newblankCounter++;
                            hasDetectedNumber = true;
                            //Reset blank spaces.
                            totalStartPos = 0;
                        } else {
                            //begins counting 2nd time blank spaces.
                            totalStartPos++;
                            //After more than 6 consecutive colored lines the number starts at the next line
                            if (newblankCounter > 6 && startPos == 0) {
                                // startPos is x + 1, so it is at least 1 and startPos > 0 reliably
                                // means it was set; hasDetectedNumber is cleared so only bright
                                // columns after this point count as the number.
                                startPos = x + 1;
                                hasDetectedNumber = false;
                            }
                            //This part of the program can finally read the number.
                            if (hasDetectedNumber == true && startPos > 0 && totalStartPos > 3) {
                                // stopPos is a width, not an end column: the crop spans startPos
                                // through x inclusive. If the scan ends before this, stopPos stays
                                // 0 and no OCR runs.
                                stopPos = x - startPos + 1;
                                findingSpace = false;
                            }
                            newblankCounter = 0;
                        }
                    }

                    //Crop it and get the rest:
                    if (stopPos > 0) {
                        BufferedImage bwImage = killNumberAdjustedScore.getSubimage(startPos, 0, stopPos, killNumberAdjustedScore.getHeight());
                        OcrResult outcome = textReader.recognizeNumber(bwImage, Bootstrap.getKills().size(), false);
                        // Reads at 80 confidence or below, and text that does not parse as an int,
                        // leave the read buffer untouched.
                        if (outcome.getConfidence() > 80) {
                            try {
                                int recordedKills = Integer.parseInt(outcome.getText());
                                // Each read is tagged with the index of the newest sample, so
                                // confirmed kills are placed at that point of the path; with no
                                // samples the index is -1.
                                Bootstrap.addKillRead(new KillEvent(Bootstrap.getEvents().size() - 1, recordedKills));
                                //Two reads at the same point are needed to confirm a kill value
                                if (Bootstrap.getKillReads().size() == 2) {
                                    //if the two reads ended up at the same spot on the graph
                                    if (Bootstrap.getKillReads().get(0).getKills() == Bootstrap.getKillReads().get(1).getKills()) {
                                        // The buffer never holds more than two reads, since each
                                        // check at size two removes one or both. Two equal reads
                                        // confirm a value only if it exceeds the kills already
                                        // recorded; an equal or lower value drops the older read.
                                        if (recordedKills > Bootstrap.getKills().size()) {
                                            // Dropping only the older read keeps the newer 7, so
                                            // it can pair with the next read; once more than two
                                            // kills are recorded, a 7 is confirmed like any other
                                            // value.
                                            if (recordedKills == 7) {
                                                if (Bootstrap.getKills().size() <= 2) {
                                                    //ignore a read of 7 while two or fewer kills are recorded, and read on
                                                    Bootstrap.getKillReads().remove(0);
                                                } else {
                                                    Integer j = 0;
                                                    Integer k = Bootstrap.getKillReads().get(0).getKills();
                                                    int killDiff = Bootstrap.getKillReads().get(0).getKills() - Bootstrap.getKills().size();
                                                    // One entry per new kill is appended, all holding
                                                    // the first read's sample index: with 3 kills
                                                    // recorded and two reads of 5, two copies of that
                                                    // index are added, giving 5.
                                                    for (j = 0; j < killDiff; j++) {
                                                        Bootstrap.getKills().add(Bootstrap.getKillReads().get(0).getEventIndex());
                                                    }
                                                    if (!Bootstrap.isHeadless()) {
                                                        MainGUI.statsPanel.setKills(Bootstrap.getKillReads().get(0).getKills());
                                                    }
                                                    System.out.println("Got Kill(s):" + (Bootstrap.getKillReads().get(0).getKills() - Bootstrap.getKills().size()) + " | Total Kills:" + Bootstrap.getKillReads().get(0).getKills() + " | point:" + Bootstrap.getKillReads().get(0).getEventIndex() + " | Confidence: " + outcome.getConfidence());
                                                    // Clearing both reads means the next confirmation
                                                    // needs two fresh reads.
                                                    Bootstrap.getKillReads().clear();
                                                }
                                            } else {
                                                Integer j = 0;
                                                Integer k = Bootstrap.getKillReads().get(0).getKills();
                                                int killDiff = Bootstrap.getKillReads().get(0).getKills() - Bootstrap.getKills().size();
                                                for (j = 0; j < killDiff; j++) {
                                                    Bootstrap.getKills().add(Bootstrap.getKillReads().get(0).getEventIndex());
                                                }
                                                if (!Bootstrap.isHeadless()) {
                                                    MainGUI.statsPanel.setKills(Bootstrap.getKillReads().get(0).getKills());
                                                }
                                                System.out.println("Got Kill(s):" + (Bootstrap.getKillReads().get(0).getKills() - Bootstrap.getKills().size()) + " | Total Kills:" + Bootstrap.getKillReads().get(0).getKills() + " | point:" + Bootstrap.getKillReads().get(0).getEventIndex() + " | Confidence: " + outcome.getConfidence());
                                                Bootstrap.getKillReads().clear();
                                            }
                                        } else {
                                            Bootstrap.getKillReads().remove(0);
                                        }
                                    } else {
                                        //two kill reads that don't match, remove the first one and keep the latest one
                                        Bootstrap.getKillReads().remove(0);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                //Number not recognised, skip but try another image.
                            }
                        }
                    }


                    //translate tracker image
                    BufferedImage mapImage;
                    // Minimap crop: cropMapLocation while dead, cropSpectatorCount otherwise.
                    if (playerIsDead) {
                        mapImage = screenCapture.cropMapLocation(frame);
                    } else {
                        mapImage = screenCapture.cropSpectatorCount(frame);
                    }

                    if (mapImage != null) {
                        //untouched minimap, the source of every resize
                        Mat rawImageMat = ImageUtil.toMat(mapImage);
                        //working minimap that is resized and rotated for matching and tracking
                        Mat imageMat = ImageUtil.toMat(mapImage);
                        // Identification pass, repeated on each minimap frame until a map is
                        // accepted: the raw minimap is scaled to each map's own size (313, 274,
                        // 315, 332 and 340) and matched against five templates. The older
                        // STORMPOINT template is not among them.
                        if (executedCheck == false) {
                            MainGUI.setStatus(RecordingState.FINDING_MAP.getMessage());
                            System.out.println("Current map unknown, attempting to find map being played");
                            MatchResult mapMatch;
                            Mat miniMapCopy = ImageUtil.resizeMat(rawImageMat, 313, 313);
                            mapMatch = mapMatcher.matchWeighted(miniMapCopy, hidden.TemplateMatcher.loadMapMat(MapName.OLYMPUS), null, false, false, null);
                            MapName bestMap = MapName.OLYMPUS;
                            MatchResult mapMatchI = mapMatch;
                            Mat scaledMat = ImageUtil.resizeMat(rawImageMat, 274, 274);
                            mapMatch = mapMatcher.matchWeighted(scaledMat, hidden.TemplateMatcher.loadMapMat(MapName.STORMPOINT_19), null, false, false, null);
                            // Strictly greater, so on a tie the earlier map, starting with
                            // OLYMPUS, is kept.
                            if (mapMatch.getMatchScore() > mapMatchI.getMatchScore()) {
                                bestMap = MapName.STORMPOINT_19;
                                mapMatchI = mapMatch;
                            }
                            scaledMat = ImageUtil.resizeMat(rawImageMat, 315, 315);
                            mapMatch = mapMatcher.matchWeighted(scaledMat, hidden.TemplateMatcher.loadMapMat(MapName.WORLDSEDGE), null, false, false, null);
                            if (mapMatch.getMatchScore() > mapMatchI.getMatchScore()) {
                                bestMap = MapName.WORLDSEDGE;
                                mapMatchI = mapMatch;
                            }
                            scaledMat = ImageUtil.resizeMat(rawImageMat, 332, 332);
                            mapMatch = mapMatcher.matchWeighted(scaledMat, hidden.TemplateMatcher.loadMapMat(MapName.BROKENMOON), null, false, false, null);
                            if (mapMatch.getMatchScore() > mapMatchI.getMatchScore()) {
                                bestMap = MapName.BROKENMOON;
                                mapMatchI = mapMatch;
                            }
                            scaledMat = ImageUtil.resizeMat(rawImageMat, 340, 340);
                            mapMatch = mapMatcher.matchWeighted(scaledMat, hidden.TemplateMatcher.loadMapMat(MapName.KINGSCANYON), null, false, false, null);
                            if (mapMatch.getMatchScore() > mapMatchI.getMatchScore()) {
                                bestMap = MapName.KINGSCANYON;
                                mapMatchI = mapMatch;
                            }
                            System.out.println("Highest Score map found:" + bestMap.getDisplayName() + " | " + mapMatchI.getMatchScore());
                            // && binds tighter than ||, so a best score above 0.5 is accepted for
                            // any map and one above 0.45 only for BROKENMOON; 0.47 on WORLDSEDGE
                            // is rejected.
                            if (mapMatchI.getMatchScore() > 0.5 || bestMap == MapName.BROKENMOON && mapMatchI.getMatchScore() > 0.45) {
                                switch (bestMap) {
                                    case WORLDSEDGE: {
                                        BufferedImage tempMap = ImageUtil.loadImage("/maps/WorldsEdgeBW.png");
                                        // The match location must also fall on a black pixel of
                                        // that map's black-and-white image; otherwise the map
                                        // stays unknown and the pass repeats on the next frame.
                                        Color color = new Color(tempMap.getRGB(Double.valueOf(mapMatchI.getLocation().x).intValue(), Double.valueOf(mapMatchI.getLocation().y).intValue()));
                                        if (color.equals(Color.BLACK)) {
                                            currentMap = MapName.WORLDSEDGE;
                                            currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.WORLDSEDGE);
                                            Bootstrap.setMap(currentMap);
                                            ringDetector.setMap(currentMap);
                                            executedCheck = true;
                                            System.out.println("Map Identified: " + currentMap.getDisplayName());
                                            Browserlog.logInfo("Map identified from gameplay: " + currentMap.getDisplayName());
                                        }
                                        break;
                                    }
                                    case BROKENMOON: {
                                        BufferedImage tempMap = ImageUtil.loadImage("/maps/BrokenMoonBW.png");
                                        Color color = new Color(tempMap.getRGB(Double.valueOf(mapMatchI.getLocation().x).intValue(), Double.valueOf(mapMatchI.getLocation().y).intValue()));
                                        if (color.equals(Color.BLACK)) {
                                            currentMap = MapName.BROKENMOON;
                                            currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.BROKENMOON);
                                            Bootstrap.setMap(currentMap);
                                            ringDetector.setMap(currentMap);
                                            executedCheck = true;
                                            System.out.println("Map Identified: " + currentMap.getDisplayName());
                                            Browserlog.logInfo("Map identified from gameplay: " + currentMap.getDisplayName());
                                        }
                                        break;
                                    }
                                    case STORMPOINT_19: {
                                        BufferedImage tempMap = ImageUtil.loadImage("/maps/Stormpoint19BW.png");
                                        Color color = new Color(tempMap.getRGB(Double.valueOf(mapMatchI.getLocation().x).intValue(), Double.valueOf(mapMatchI.getLocation().y).intValue()));
                                        if (color.equals(Color.BLACK)) {
                                            currentMap = MapName.STORMPOINT_19;
                                            currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.STORMPOINT_19);
                                            Bootstrap.setMap(currentMap);
                                            ringDetector.setMap(currentMap);
                                            executedCheck = true;
                                            System.out.println("Map Identified: " + currentMap.getDisplayName());
                                            Browserlog.logInfo("Map identified from gameplay: " + currentMap.getDisplayName());
                                        }
                                        break;
                                    }
                                    case OLYMPUS: {
                                        BufferedImage tempMap = ImageUtil.loadImage("/maps/OlympusBW.png");
                                        Color color = new Color(tempMap.getRGB(Double.valueOf(mapMatchI.getLocation().x).intValue(), Double.valueOf(mapMatchI.getLocation().y).intValue()));
                                        if (color.equals(Color.BLACK)) {
                                            currentMap = MapName.OLYMPUS;
                                            currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.OLYMPUS);
                                            Bootstrap.setMap(currentMap);
                                            ringDetector.setMap(currentMap);
                                            executedCheck = true;
                                            System.out.println("Map Identified: " + currentMap.getDisplayName());
                                            Browserlog.logInfo("Map identified from gameplay: " + currentMap.getDisplayName());
                                        }
                                        break;
                                    }
                                    case KINGSCANYON: {
                                        BufferedImage tempMap = ImageUtil.loadImage("/maps/KingsCanyonBW.png");
                                        Color color = new Color(tempMap.getRGB(Double.valueOf(mapMatchI.getLocation().x).intValue(), Double.valueOf(mapMatchI.getLocation().y).intValue()));
                                        if (color.equals(Color.BLACK)) {
                                            currentMap = MapName.KINGSCANYON;
                                            currentMapMat = hidden.TemplateMatcher.loadMapMat(MapName.KINGSCANYON);
                                            ringDetector.setMap(currentMap);
                                            executedCheck = true;
                                            System.out.println("Map Identified: " + currentMap.getDisplayName());
                                            Browserlog.logInfo("Map identified from gameplay: " + currentMap.getDisplayName());
                                            Bootstrap.setMap(currentMap);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        // Tracking runs only once the map is known; the minimap is rescaled by
                        // ring stage before each match.
                        if (executedCheck) {
                            //cropping the square based on minimap
                            MainGUI.setStatus(RecordingState.NONE.getMessage());
                            MatchResult mapMatch = new MatchResult();
                            mapMatch.setMatchScore(0.0);
                            // Stages 0–4 share one size per map; stages 5 and 6 use smaller ones.
                            if (ringPosition == 0 || ringPosition == 1 || ringPosition == 2 || ringPosition == 3 || ringPosition == 4) {
                                // After a death the larger size is tried first, for example 347.98
                                // for Stormpoint against the usual 274; the int cast truncates
                                // 347.98 to 347.
                                if (playerIsDeadAnimation) {
                                    double radiusCal = 0.0;
                                    if (MapName.STORMPOINT.equals(currentMap)) {
                                        radiusCal = 347.98;
                                    } else if (MapName.STORMPOINT_19.equals(currentMap)) {
                                        radiusCal = 347.98;
                                    } else if (MapName.OLYMPUS.equals(currentMap)) {
                                        radiusCal = 397.51;
                                    } else if (MapName.WORLDSEDGE.equals(currentMap)) {
                                        radiusCal = 400.05;
                                    } else if (MapName.BROKENMOON.equals(currentMap)) {
                                        radiusCal = 424.96;
                                    } else if (MapName.KINGSCANYON.equals(currentMap)) {
                                        radiusCal = 431.8;
                                    }
                                    if (radiusCal > 0) {
                                        imageMat = ImageUtil.resizeMat(rawImageMat, (int) radiusCal, (int) radiusCal);
                                    }
                                    // rotates the minimap by the direction the player is facing
                                    if (Bootstrap.isMinimapRotation()) {
                                        BufferedImage minimapdirection;
                                        if (playerIsDead) {
                                            minimapdirection = screenCapture.cropCompassDead(frame);
                                        } else {
                                            minimapdirection = screenCapture.cropTimer(frame);
                                        }
                                        int doubleCheckThreshold = OcrEngine.computeThreshold(minimapdirection);

                                        // The direction crop is read as a number and used as
                                        // degrees; text that does not parse leaves the minimap
                                        // unrotated, since the exception is dropped.
                                        OcrResult directionRead = textReader.recognizeNumber(minimapdirection, 0, false);
                                        System.out.println("Direction Read: " + directionRead.getText() + " | threshold: " + directionRead.getThreshold());
                                        try {
                                            int rotateDegree = Integer.parseInt(directionRead.getText());
                                            BufferedImage imageBuffered = ApexMapMatcher.toBufferedImage(imageMat);
                                            BufferedImage rotatedImage = ImageUtil.rotateExpanded(imageBuffered, rotateDegree);
                                            imageMat = ImageUtil.toMat(rotatedImage);
                                            ApexMapMatcher.toBufferedImage(imageMat);

                                        } catch (Exception e) {

                                        }
                                    }
                                    mapMatch = mapMatcher.matchWeighted(imageMat, currentMapMat, null, false, false, null);
                                }
                                // The usual size is used when there was no death, or as a fallback
                                // while the player is dead and the larger-size score is below
                                // 0.38. Once the player is back in the minimap view after a death,
                                // only the larger-size result is kept.
                                if (!playerIsDeadAnimation || playerIsDeadAnimation && playerIsDead && mapMatch.getMatchScore() < 0.38) {
                                    if (MapName.OLYMPUS.equals(currentMap)) {
                                        imageMat = ImageUtil.resizeMat(rawImageMat, 313, 313);
                                    } else if (MapName.STORMPOINT.equals(currentMap)) {
                                        imageMat = ImageUtil.resizeMat(rawImageMat, 274, 274);
                                    } else if (MapName.STORMPOINT_19.equals(currentMap)) {
                                        imageMat = ImageUtil.resizeMat(rawImageMat, 274, 274);
                                    } else if (MapName.WORLDSEDGE.equals(currentMap)) {
                                        imageMat = ImageUtil.resizeMat(rawImageMat, 315, 315);
                                    } else if (MapName.BROKENMOON.equals(currentMap)) {
                                        imageMat = ImageUtil.resizeMat(rawImageMat, 332, 332);
                                    } else if (MapName.KINGSCANYON.equals(currentMap)) {
                                        imageMat = ImageUtil.resizeMat(rawImageMat, 340, 340);
                                    }
                                    // rotates the minimap by the direction the player is facing
                                    if (Bootstrap.isMinimapRotation()) {
                                        BufferedImage minimapdirection;
                                        if (playerIsDead) {
                                            minimapdirection = screenCapture.cropCompassDead(frame);
                                        } else {
                                            minimapdirection = screenCapture.cropTimer(frame);
                                        }
                                        int doubleCheckThreshold = OcrEngine.computeThreshold(minimapdirection);

                                        OcrResult directionRead = textReader.recognizeNumber(minimapdirection, 0, false);
                                        System.out.println("Direction Read: " + directionRead.getText() + " | threshold: " + directionRead.getThreshold());
                                        try {
                                            int rotateDegree = Integer.parseInt(directionRead.getText());
                                            BufferedImage imageBuffered = ApexMapMatcher.toBufferedImage(imageMat);
                                            BufferedImage rotatedImage = ImageUtil.rotateExpanded(imageBuffered, rotateDegree);
                                            imageMat = ImageUtil.toMat(rotatedImage);
                                            ApexMapMatcher.toBufferedImage(imageMat);

                                        } catch (Exception e) {

                                        }
                                    }
                                    mapMatch = mapMatcher.matchWeighted(imageMat, currentMapMat, null, false, false, null);
                                }
                            } else if (ringPosition == 5) {
                                // Stage 5 sizes are about 0.6 of the post-death stage 0–4 sizes,
                                // for example 208.24 against 347.98 for Stormpoint.
                                double radiusCal = 0.0;
                                if (MapName.STORMPOINT.equals(currentMap)) {
                                    radiusCal = 208.24;
                                } else if (MapName.STORMPOINT_19.equals(currentMap)) {
                                    radiusCal = 208.24;
                                } else if (MapName.OLYMPUS.equals(currentMap)) {
                                    radiusCal = 237.88;
                                } else if (MapName.WORLDSEDGE.equals(currentMap)) {
                                    radiusCal = 239.40;
                                } else if (MapName.BROKENMOON.equals(currentMap)) {
                                    radiusCal = 252.32;
                                } else if (MapName.KINGSCANYON.equals(currentMap)) {
                                    radiusCal = 258.4;
                                }
                                // Unlike stages 0–4, this single size is used alive or dead, with
                                // no fallback size.
                                if (radiusCal > 0) {
                                    imageMat = ImageUtil.resizeMat(rawImageMat, (int) radiusCal, (int) radiusCal);
                                }
                                // rotates the minimap by the direction the player is facing
                                if (Bootstrap.isMinimapRotation()) {
                                    BufferedImage minimapdirection;
                                    if (playerIsDead) {
                                        minimapdirection = screenCapture.cropCompassDead(frame);
                                    } else {
                                        minimapdirection = screenCapture.cropTimer(frame);
                                    }
                                    int doubleCheckThreshold = OcrEngine.computeThreshold(minimapdirection);
                                    OcrResult directionRead = textReader.recognizeNumber(minimapdirection, 0, false);
                                    System.out.println("Direction Read: " + directionRead.getText() + " | threshold: " + directionRead.getThreshold());
                                    try {
                                        int rotateDegree = Integer.parseInt(directionRead.getText());
                                        BufferedImage imageBuffered = ApexMapMatcher.toBufferedImage(imageMat);
                                        BufferedImage rotatedImage = ImageUtil.rotateExpanded(imageBuffered, rotateDegree);
                                        imageMat = ImageUtil.toMat(rotatedImage);
                                        ApexMapMatcher.toBufferedImage(imageMat);

                                    } catch (Exception e) {
                                    }
                                }
                                mapMatch = mapMatcher.matchWeighted(imageMat, currentMapMat, null, false, false, null);
                            } else if (ringPosition == 6) {
                                // Each stage 6 size is exactly half its stage 5 size, such as
                                // 104.12 against 208.24.
                                double radiusCal = 0.0;
                                if (MapName.STORMPOINT.equals(currentMap)) {
                                    radiusCal = 104.12;
                                } else if (MapName.STORMPOINT_19.equals(currentMap)) {
                                    radiusCal = 104.12;
                                } else if (MapName.OLYMPUS.equals(currentMap)) {
                                    radiusCal = 118.94;
                                } else if (MapName.WORLDSEDGE.equals(currentMap)) {
                                    radiusCal = 119.7;
                                } else if (MapName.BROKENMOON.equals(currentMap)) {
                                    radiusCal = 126.16;
                                } else if (MapName.KINGSCANYON.equals(currentMap)) {
                                    radiusCal = 129.2;
                                }
                                if (radiusCal > 0) {
                                    imageMat = ImageUtil.resizeMat(rawImageMat, (int) radiusCal, (int) radiusCal);
                                }
                                // rotates the minimap by the direction the player is facing
                                if (Bootstrap.isMinimapRotation()) {
                                    BufferedImage minimapdirection;
                                    if (playerIsDead) {
                                        minimapdirection = screenCapture.cropCompassDead(frame);
                                    } else {
                                        minimapdirection = screenCapture.cropTimer(frame);
                                    }
                                    int doubleCheckThreshold = OcrEngine.computeThreshold(minimapdirection);
                                    OcrResult directionRead = textReader.recognizeNumber(minimapdirection, 0, false);
                                    System.out.println("Direction Read: " + directionRead.getText() + " | threshold: " + directionRead.getThreshold());
                                    try {
                                        int rotateDegree = Integer.parseInt(directionRead.getText());
                                        BufferedImage imageBuffered = ApexMapMatcher.toBufferedImage(imageMat);
                                        BufferedImage rotatedImage = ImageUtil.rotateExpanded(imageBuffered, rotateDegree);
                                        imageMat = ImageUtil.toMat(rotatedImage);
                                        ApexMapMatcher.toBufferedImage(imageMat);

                                    } catch (Exception e) {
                                    }
                                }
                                mapMatch = mapMatcher.matchWeighted(imageMat, currentMapMat, null, false, false, null);
                            }
                            //early in the match, try a rotated minimap when the score is poor
                            if (Bootstrap.getEvents().size() < 3 && mapMatch.getMatchScore() < 0.38 && !Bootstrap.isMinimapRotation()) {

                                // Runs only while fewer than three samples exist and rotation is
                                // off. The rotated attempt replaces the result only above 0.65,
                                // and rotation then stays on for the rest of the game through
                                // Bootstrap.setMinimapRotation; a parse failure is printed and the
                                // unrotated result kept.
                                BufferedImage minimapdirection;
                                if (playerIsDead) {
                                    minimapdirection = screenCapture.cropCompassDead(frame);
                                } else {
                                    minimapdirection = screenCapture.cropTimer(frame);
                                }
                                int doubleCheckThreshold = OcrEngine.computeThreshold(minimapdirection);
                                OcrResult directionRead = textReader.recognizeNumber(minimapdirection, 0, false);
                                System.out.println("Direction Read: " + directionRead.getText() + " | threshold: " + directionRead.getThreshold());
                                try {
                                    int rotateDegree = Integer.parseInt(directionRead.getText());
                                    BufferedImage imageBuffered = ApexMapMatcher.toBufferedImage(imageMat);
                                    BufferedImage rotatedImage = ImageUtil.rotateExpanded(imageBuffered, rotateDegree);
                                    imageMat = ImageUtil.toMat(rotatedImage);
                                    ApexMapMatcher.toBufferedImage(imageMat);
                                    MatchResult rotatedMapMatch = mapMatcher.matchWeighted(imageMat, currentMapMat, null, false, false, null);
                                    System.out.println("Image Rotate Score:" + rotatedMapMatch.getMatchScore());
                                    if (rotatedMapMatch.getMatchScore() > 0.65) {
                                        mapMatch = rotatedMapMatch;
                                        Bootstrap.setMinimapRotation(true);
                                        System.out.println("USING MINIMAP ROTATION");
                                    }
                                } catch (Exception e) {
                                    System.out.println(e);
                                }
                            }
                            // Per-axis distance in map pixels from the previous position.
                            double xMove = 0;
                            double yMove = 0;
                            // only track a location with a good enough score while the player is alive
                            if (((mapMatch.getMatchScore() > 0.38 && !Bootstrap.getMatchPoints().isEmpty())
                                    || (mapMatch.getMatchScore() > 0.5
                                    && Bootstrap.getMatchPoints().isEmpty())
                                    || currentMap == MapName.BROKENMOON && mapMatch.getMatchScore() > 0.45)
                                    && !playerIsDead
                            ) {
                                // The test groups as (A or B or C) and not dead: before any match
                                // point a score must exceed 0.5 (0.45 on BROKENMOON), afterwards
                                // 0.38 is enough, so 0.42 as the first Olympus score is rejected
                                // but 0.42 later is accepted. The point joins matchPoints before
                                // the filters below, so even a skipped frame becomes the next
                                // fallback reference.
                                Bootstrap.getMatchPoints().add(mapMatch.getLocation());
                                // The very first accepted point only seeds matchPoints; samples
                                // are saved from the second accepted point on.
                                if (Bootstrap.getMatchPoints().size() > 1) {
                                    if (!Bootstrap.getEvents().isEmpty() && !Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).isAtOrigin()) {
                                        // Distance is taken from the last saved sample, or from
                                        // the previous match point when there is no sample or the
                                        // last one is a death marker.
                                        xMove = Math.abs(mapMatch.getLocation().x - Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).getPosition().x);
                                        yMove = Math.abs(mapMatch.getLocation().y - Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).getPosition().y);
                                    } else if (Bootstrap.getEvents().isEmpty()) {
                                        xMove = Math.abs(mapMatch.getLocation().x - Bootstrap.getMatchPoints().get(Bootstrap.getMatchPoints().size() - 2).x);
                                        yMove = Math.abs(mapMatch.getLocation().y - Bootstrap.getMatchPoints().get(Bootstrap.getMatchPoints().size() - 2).y);
                                    } else if (Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).isAtOrigin()) {
                                        xMove = Math.abs(mapMatch.getLocation().x - Bootstrap.getMatchPoints().get(Bootstrap.getMatchPoints().size() - 2).x);
                                        yMove = Math.abs(mapMatch.getLocation().y - Bootstrap.getMatchPoints().get(Bootstrap.getMatchPoints().size() - 2).y);
                                    }
                                    // to allow for more aggressive picking over large distances
                                    int xyDistanceLimit = scoreSkipMode * 100;
                                    // The limit is scoreSkipMode × 100, capped at 350 below stage
                                    // 5 and at 150 from stage 5: after two skipped frames the mode
                                    // is 3, so the limit is 300 below stage 5 but 150 from it.
                                    if (ringPosition < 5) {
                                        if (xyDistanceLimit > 350) {
                                            xyDistanceLimit = 350;
                                        }
                                    } else {
                                        if (xyDistanceLimit > 150) {
                                            xyDistanceLimit = 150;
                                        }
                                    }
                                    // if you havent landed you are free to move to anywhere mid jump
                                    if (hasLanded == false) {
                                        xyDistanceLimit = 1000;
                                    }
                                    if (scoreSkipMode > 40) {
                                        System.out.println("SKIP LIMIT HIT");
                                    }
                                    // skip jumps further than the allowed distance until the skip limit is hit
                                    if (xMove > xyDistanceLimit || yMove > xyDistanceLimit) {
                                        // Once past 40 skips, the distance test no longer skips,
                                        // so a distant location can be accepted by the score rule
                                        // below.
                                        if (scoreSkipMode <= 40) {
                                            scoreSkipMode++;
                                            System.out.println("Skip Score:" + String.format("%.4f", mapMatch.getMatchScore()) + " | x:" + xMove + " | y:" + yMove);
                                            // continue abandons the rest of this frame, so nothing
                                            // is saved and the next frame is captured; each skip
                                            // widens the limit by 100 up to the cap.
                                            continue;
                                        }
                                    }
                                    // a legal jump, or forced to
                                    boolean toplayerLegal = true;
                                    // Scores of 0.7 or more skip the mask test; weaker ones must
                                    // land on a black pixel of the map's black-and-white image.
                                    if (mapMatch.getMatchScore() < 0.7) {
                                        if (localMapBWTrace == null) {
                                            // Loaded once and reused for the rest of the call.
                                            localMapBWTrace = ImageUtil.loadImage("/maps/" + currentMap.getIdentifier() + "BW.png");
                                        }
                                        Color color = new Color(localMapBWTrace.getRGB(Double.valueOf(mapMatch.getLocation().x).intValue(), Double.valueOf(mapMatch.getLocation().y).intValue()));
                                        if (color.equals(Color.BLACK)) {

                                            toplayerLegal = true;
                                        } else {
                                            toplayerLegal = false;
                                            System.out.println("Best location outside of legal allowed locations");
                                        }
                                    }
                                    // Groups as (mode above 40 and score not above 0.65) or
                                    // illegal location: an illegal spot is skipped whatever the
                                    // mode, and after 40 skips only scores above 0.65 pass.
                                    if (scoreSkipMode > 40 && !(mapMatch.getMatchScore() > 0.65) || !toplayerLegal) {
                                        scoreSkipMode++;
                                        System.out.println("Skip Score:" + String.format("%.4f", mapMatch.getMatchScore()) + " | x:" + xMove + " | y:" + yMove);
                                        continue;
                                    }
                                    Date loopTime = new Date();
                                    System.out.println("Score:" + String.format("%.4f", mapMatch.getMatchScore()) + " | x:" + xMove + " | y:" + yMove + " | looptime: " + (loopTime.getTime() - testLoopTime.getTime()));
                                    testLoopTime = loopTime;
                                    PositionSample event = new PositionSample();
                                    event.setPosition(mapMatch.getLocation());
                                    // The timestamp is milliseconds since startDate.
                                    event.setTimestamp(loopTime.getTime() - startDate.getTime());
                                    Bootstrap.getEvents().add(event);

                                    // A saved sample resets the distance limit to 100 (or 1000
                                    // before landing).
                                    scoreSkipMode = 1;
                                    // For the first samples the banner is read again; while it
                                    // still shows in-ship text, each pair of consecutive in-ship
                                    // samples gives a dropship line through both points, replacing
                                    // any stored line.
                                    if (Bootstrap.getEvents().size() < 3) {
                                        //zoomed in image
                                        BufferedImage outOfShipImage = screenCapture.cropBanner(frame);
                                        String textOfImage = textReader.recognize(outOfShipImage);
                                        if (StringUtils.containsIgnoreCase(textOfImage, "PING")
                                                || StringUtils.containsIgnoreCase(textOfImage, "SUGGE")
                                                || StringUtils.containsIgnoreCase(textOfImage, "LAUNCH")
                                        ) {
                                            if (previousShipPoint != null) {
                                                System.out.println("Two Points in ship can draw");
                                                System.out.println("Orignial Points 1:" + previousShipPoint.x + "," + previousShipPoint.y + " 2: " + mapMatch.getLocation().x + "," + mapMatch.getLocation().y);
                                                Segment newShipLine = MainGUI.DropshipDetector.lineThrough(previousShipPoint, mapMatch.getLocation());
                                                System.out.println("Extend Points 1:" + newShipLine.getStart().x + "," + newShipLine.getStart().y + " 2: " + newShipLine.getEnd().x + "," + newShipLine.getEnd().y);
                                                Bootstrap.setShipLine(newShipLine);
                                            }
                                            previousShipPoint = mapMatch.getLocation();
                                        }
                                    }
                                    if (Bootstrap.getEvents().size() >= 3) {
                                        // Three saved samples freeze the layout choice for the
                                        // rest of the game.
                                        alternateRes = true;
                                        // remove a middle point that jumps away and comes back to the original location
                                        double xMove1 = Math.abs(Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).getPosition().x - Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 2).getPosition().x);
                                        double yMove1 = Math.abs(Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).getPosition().y - Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 2).getPosition().y);
                                        double xMove2 = Math.abs(Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 2).getPosition().x - Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 3).getPosition().x);
                                        double yMove2 = Math.abs(Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 2).getPosition().y - Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 3).getPosition().y);
                                        double xMoveOriginal = Math.abs(Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).getPosition().x - Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 3).getPosition().x);
                                        double yMoveOriginal = Math.abs(Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 1).getPosition().y - Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 3).getPosition().y);
                                        // Removes a spike: when the newest and third-newest
                                        // samples differ by more than 5 in x, and both legs to and
                                        // from the middle sample are at least twice that gap in x
                                        // (or, failing that, in y), the middle sample is dropped
                                        // unless it is a death marker. For x positions 100, 160,
                                        // 110 the direct gap is 10 and the legs are 60 and 50, so
                                        // 160 is removed; the y test runs only when the x gap
                                        // exceeds 5.
                                        if (xMoveOriginal > 5) {
                                            if (xMove1 >= xMoveOriginal * 2 && xMove2 >= xMoveOriginal * 2) {
                                                if (!Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 2).isAtOrigin()) {
                                                    Bootstrap.getEvents().remove(Bootstrap.getEvents().size() - 2);
                                                }
                                            } else if (yMove1 >= yMoveOriginal * 2 && yMove2 >= yMoveOriginal * 2) {
                                                if (!Bootstrap.getEvents().get(Bootstrap.getEvents().size() - 2).isAtOrigin()) {
                                                    Bootstrap.getEvents().remove(Bootstrap.getEvents().size() - 2);
                                                }
                                            }
                                        }
                                        // From the third sample on, the GUI receives the samples,
                                        // the latest time and the kill indices after each save.
                                        if (!Bootstrap.isHeadless()) {
                                            MainGUI.MapView.setEvents(Bootstrap.getEvents());
                                            MainGUI.setTimeLabel(event.getTimestamp());
                                            MainGUI.MapView.setKillIndices(Bootstrap.getKills());
                                            MainGUI.refreshMap();
                                        }

                                        // Player icons are searched on the scaled minimap that
                                        // produced the match; keepDarkCandidates combines them
                                        // with the earlier markers, given the match location and
                                        // the black-and-white map, and its result replaces
                                        // foundmarkers.
                                        List<OcrMatch> returnPlayerMarker = ringDetector.detectIcons(imageMat, ringPosition, true);
                                        if (!returnPlayerMarker.isEmpty()) {
                                            Point originalEvent = mapMatch.getLocation();
                                            if (localMapBWTrace == null) {
                                                localMapBWTrace = ImageUtil.loadImage("/maps/" + currentMap.getIdentifier() + "BW.png");
                                            }
                                            foundmarkers = ApexMapMatcher.keepDarkCandidates(originalEvent.x, originalEvent.y, imageMat, returnPlayerMarker, foundmarkers, localMapBWTrace);
                                        }
                                        // Same per-level merge as the big-map path, rebuilding the
                                        // stack from all markers gathered.
                                        playerLocationStack.clear();
                                        if (ringPosition > 0) {
                                            OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 1, ringDetector.getOuterRadius(), ringPosition);
                                            if (trackedPlayer != null) {
                                                playerLocationStack.add(trackedPlayer);
                                            }
                                        }
                                        if (ringPosition >= 2) {
                                            OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 2, ringDetector.getMidRadius(), ringPosition);
                                            if (trackedPlayer != null) {
                                                playerLocationStack.add(trackedPlayer);
                                            }
                                        }
                                        if (ringPosition >= 3) {
                                            OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 3, ringDetector.getInnerRadius(), ringPosition);
                                            if (trackedPlayer != null) {
                                                playerLocationStack.add(trackedPlayer);
                                            }
                                        }
                                        if (ringPosition >= 4) {
                                            OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 4, ringDetector.getCoreRadius(), ringPosition);
                                            if (trackedPlayer != null) {
                                                playerLocationStack.add(trackedPlayer);
                                            }
                                        }
                                        if (ringPosition >= 5) {
                                            OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 5, ringDetector.getCenterRadius(), ringPosition);
                                            if (trackedPlayer != null) {
                                                playerLocationStack.add(trackedPlayer);
                                            }
                                        }
                                        Bootstrap.setTrackedMarkers(playerLocationStack);
                                    }
                                }
                            } else if (playerIsDead && mapMatch.getMatchScore() > 0.38) {
                                // While dead, a score above 0.38 still updates ring markers but
                                // saves no position sample.
                                List<OcrMatch> returnPlayerMarker = ringDetector.detectIcons(imageMat, ringPosition, true);

                                if (!returnPlayerMarker.isEmpty()) {
                                    Point originalEvent = mapMatch.getLocation();
                                    if (localMapBWTrace == null) {
                                        localMapBWTrace = ImageUtil.loadImage("/maps/" + currentMap.getIdentifier() + "BW.png");
                                    }
                                    foundmarkers = ApexMapMatcher.keepDarkCandidates(originalEvent.x, originalEvent.y, imageMat, returnPlayerMarker, foundmarkers, localMapBWTrace);
                                }
                                playerLocationStack.clear();
                                if (ringPosition > 0) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 1, ringDetector.getOuterRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                if (ringPosition >= 2) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 2, ringDetector.getMidRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                if (ringPosition >= 3) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 3, ringDetector.getInnerRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                if (ringPosition >= 4) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 4, ringDetector.getCoreRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                if (ringPosition >= 5) {
                                    OcrMatch trackedPlayer = ringDetector.mergeCandidates(foundmarkers, 5, ringDetector.getCenterRadius(), ringPosition);
                                    if (trackedPlayer != null) {
                                        playerLocationStack.add(trackedPlayer);
                                    }
                                }
                                Bootstrap.setTrackedMarkers(playerLocationStack);
                            } else {
                                // The remaining cases, alive with a low score or dead with 0.38 or
                                // less, only log.
                                System.out.println("Bad Score: " + mapMatch.getMatchScore());
                            }
                        }
                    }
                }
            } else {
                // A missing frame only updates the status, and the loop keeps trying.
                if (!Bootstrap.isHeadless()) {
                    MainGUI.setStatus(RecordingState.CANNOT_FIND_WINDOW.getMessage());
                }
            }
        }
        //After game end, save all the data to a file
        Date pregameCheckTime2 = new Date();
        // Games with two or fewer samples are not saved; the GUI stats are reset instead.
        if (Bootstrap.getEvents().size() > 2) {
            // The duration runs from the first match-loop frame to now, leaving out the pregame
            // wait.
            long testDate = pregameCheckTime2.getTime() - startDate.getTime();
            Match records = new Match();
            records.setDate(startDate);

            // The stream name is stored only for stream captures.
            if (!streamUrl.isEmpty()) {
                WebDriverUtil.StreamTarget streamTarget = WebDriverUtil.parseStreamUrl(streamUrl);
                records.setStreamName(streamTarget.getStreamPath());
            }
            records.setDurationMillis(testDate);
            // The record is filled from shared state: positions from the samples, timestamps from
            // the kill index list, frame count from the last placement, highlights from the final
            // marker stack, rating from the landing index and settings from the dropship line.
            records.setPositions(Bootstrap.getEvents());

            records.setMap(currentMap);
            records.setTimestamps(Bootstrap.getKills());
            records.setFrameCount(Bootstrap.getPlacement());
            records.setHighlights(playerLocationStack);
            records.setRating(currentTrackingIndex);
            records.setSettings(Bootstrap.getShipLine());
            // Saved to file before any GUI update, so headless runs are saved too.
            SaveFileUtil.saveMatch(records);
            if (!Bootstrap.isHeadless()) {
                MainGUI.addMatch(records);
                MainGUI.timeSlider.setEnabled(true);
                                MainGUI.matchList.setSelectedMatch(records);
                MainGUI.setStatsMode(records.formatDate());
                Browserlog.logInfo("Saved current game to file complete");
            }
        } else {
            if (!Bootstrap.isHeadless()) {
                //Game data not enough to be worth saving
                MainGUI.setStatsMode("");
                // 0 kills and placement 20 are the values shown when nothing was saved.
                MainGUI.statsPanel.setKillsAndPlacement(0, 20);
            }
        }
    }

    /**
     * Tests a 2 × 2 block at each corner; a corner counts as dark only when all four of its pixels
     * have lightness below 140, and the result is true when at most one corner is dark. The image
     * must be at least 2 × 2 pixels, or getRGB throws.
     */
    private static Boolean hasDarkCorners(BufferedImage image) {
        int detected = 4;
        // The nested tests stop at the first bright pixel, so each corner costs at most four
        // reads.
        if (toGrayscale(image.getRGB(0, 0), GrayscaleMode.LIGHTNESS) < 140) {
            if (toGrayscale(image.getRGB(1, 0), GrayscaleMode.LIGHTNESS) < 140) {
                if (toGrayscale(image.getRGB(0, 1), GrayscaleMode.LIGHTNESS) < 140) {
                    if (toGrayscale(image.getRGB(1, 1), GrayscaleMode.LIGHTNESS) < 140) {
                        detected--;
                    }
                }
            }
        }
        if (toGrayscale(image.getRGB(image.getWidth() - 1, 0), GrayscaleMode.LIGHTNESS) < 140) {
            if (toGrayscale(image.getRGB(image.getWidth() - 2, 0), GrayscaleMode.LIGHTNESS) < 140) {
                if (toGrayscale(image.getRGB(image.getWidth() - 1, 1), GrayscaleMode.LIGHTNESS) < 140) {
                    if (toGrayscale(image.getRGB(image.getWidth() - 2, 1), GrayscaleMode.LIGHTNESS) < 140) {
                        detected--;
                    }
                }
            }
        }
        if (toGrayscale(image.getRGB(0, image.getHeight() - 1), GrayscaleMode.LIGHTNESS) < 140) {
            if (toGrayscale(image.getRGB(1, image.getHeight() - 1), GrayscaleMode.LIGHTNESS) < 140) {
                if (toGrayscale(image.getRGB(0, image.getHeight() - 2), GrayscaleMode.LIGHTNESS) < 140) {
                    if (toGrayscale(image.getRGB(1, image.getHeight() - 2), GrayscaleMode.LIGHTNESS) < 140) {
                        detected--;
                    }
                }
            }
        }
        if (toGrayscale(image.getRGB(image.getWidth() - 1, image.getHeight() - 1), GrayscaleMode.LIGHTNESS) < 140) {
            if (toGrayscale(image.getRGB(image.getWidth() - 2, image.getHeight() - 1), GrayscaleMode.LIGHTNESS) < 140) {
                if (toGrayscale(image.getRGB(image.getWidth() - 1, image.getHeight() - 2), GrayscaleMode.LIGHTNESS) < 140) {
                    if (toGrayscale(image.getRGB(image.getWidth() - 2, image.getHeight() - 2), GrayscaleMode.LIGHTNESS) < 140) {
                        detected--;
                    }
                }
            }
        }
        // Starting from 4, each dark corner subtracts one: one dark corner leaves 3 and returns
        // true, two leave 2 and return false.
        if (detected >= 3) {
            return true;
        } else {
            return false;
        }
    }

}
