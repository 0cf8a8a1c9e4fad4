/*
 * Holds the state of the game being tracked in static fields, shared by Recorder, PlacementReader
 * and the window. Constructing an instance only resets that state for a new game, as Recorder does
 * at the start of each pass of its loop. The getters hand out the live lists, so anything callers
 * add goes into the current game. The setters for placement and map also update MainGUI unless
 * headless is set.
 */
package hidden;

import au.ralsarex.apex.GUI.MainGUI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/* The state of the game that the older window's recorder (ProcessCapture) is tracking, shared statically. */
public final class Bootstrap {

    /**
     * Empty means no stream: Recorder then makes no web driver and passes null to monitorGame.
     */
    private static String streamUrl = "";

    /**
     * When true, setPlacement, setMap and Recorder skip their MainGUI calls.
     */
    private static boolean headless = false;

    private static List<PositionSample> events;

    private static List<KillEvent> killReads;

    private static List<Integer> kills;

    private static List<Point> matchPoints;

    private static int placement;

    private static Segment shipLine;

    private static Boolean alternateResolution;

    private static Boolean minimapRotation;

    private static Boolean ranked;

    private static Integer landingIndex;

    private static MapName map;

    private static List<OcrMatch> trackedMarkers;

    /* Starts the state of a new game; the lists of the game before stay with the match that saved them. */
    public Bootstrap() {
        events = new ArrayList<>();
        killReads = new ArrayList<>();
        kills = new ArrayList<>();
        matchPoints = new ArrayList<>();
        // 20 is the placement that PlacementReader falls back to until a number is read.
        placement = 20;
        shipLine = null;
        alternateResolution = false;
        minimapRotation = false;
        ranked = false;
        landingIndex = null;
        // Clearing map means the next setMap with any non-null map loads that map into the window.
        map = null;
        trackedMarkers = new ArrayList<>();
    }

    public static String getStreamUrl() {
        return streamUrl;
    }

    public static void setStreamUrl(final String vStreamUrl) {
        streamUrl = vStreamUrl;
    }

    public static boolean isHeadless() {
        return headless;
    }

    public static List<PositionSample> getEvents() {
        return events;
    }

    public static List<KillEvent> getKillReads() {
        return killReads;
    }

    public static void addKillRead(final KillEvent killRead) {
        killReads.add(killRead);
    }

    public static List<Integer> getKills() {
        return kills;
    }

    public static List<Point> getMatchPoints() {
        return matchPoints;
    }

    public static int getPlacement() {
        return placement;
    }

    public static void setPlacement(final int vPlacement) {
        placement = vPlacement;
        if (!headless) {
            MainGUI.statsPanel.setPlacement(vPlacement);
        }
    }

    public static Segment getShipLine() {
        return shipLine;
    }

    public static void setShipLine(final Segment vShipLine) {
        shipLine = vShipLine;
    }

    public static Boolean isAlternateResolution() {
        return alternateResolution;
    }

    public static void setAlternateResolution(final Boolean vAlternateResolution) {
        alternateResolution = vAlternateResolution;
    }

    public static Boolean isMinimapRotation() {
        return minimapRotation;
    }

    public static void setMinimapRotation(final Boolean vMinimapRotation) {
        minimapRotation = vMinimapRotation;
    }

    public static Boolean isRanked() {
        return ranked;
    }

    public static void setRanked(final Boolean vRanked) {
        ranked = vRanked;
    }

    public static void setLandingIndex(final Integer vLandingIndex) {
        landingIndex = vLandingIndex;
    }

    public static void setMap(final MapName vMap) throws IOException {
        // Compared by reference with the old map, so the window reloads only when the map changes.
        // map is stored after loadMap, so if loadMap throws, the old value stays and the next call
        // tries again.
        if (!headless && vMap != map) {
            MainGUI.loadMap(vMap);
        }
        map = vMap;
    }

    public static void setTrackedMarkers(final List<OcrMatch> vTrackedMarkers) {
        trackedMarkers = vTrackedMarkers;
    }

}
