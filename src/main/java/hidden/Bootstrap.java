package hidden;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/* The state of the game that the older window's recorder (ProcessCapture) is tracking, shared statically. */
public final class Bootstrap {

    private static String streamUrl = "";

    private static boolean headless = false;

    private static List<PositionSample> events = new ArrayList<>();

    private static List<KillEvent> killReads = new ArrayList<>();

    private static List<Integer> kills = new ArrayList<>();

    private static List<Point> matchPoints = new ArrayList<>();

    private static int placement = 20;

    private static Segment shipLine;

    private static Boolean alternateResolution = false;

    private static Boolean minimapRotation = false;

    private static Boolean ranked;

    private static Integer landingIndex;

    private static MapName map;

    private static List<OcrMatch> trackedMarkers = new ArrayList<>();

    public static String getSteamId() {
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

    public static void setMap(final MapName vMap) {
        map = vMap;
    }

    public static void setTrackedMarkers(final List<OcrMatch> vTrackedMarkers) {
        trackedMarkers = vTrackedMarkers;
    }

}
