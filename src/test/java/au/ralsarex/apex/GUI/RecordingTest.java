/*
 * Drives the recorder end to end through the older main window: a borderless window shows drawn
 * lobby, dropship, in-game and death frames, one a second, while the tests poll the tracker's
 * static state and the window's labels. The setup writes a work folder with EULA set to 1, writes
 * map and skull art, opens the main window and installs a RepaintManager that counts map-view
 * repaints. Tests run in order and share the window and the save file. Each one starts a game,
 * plays it back to the lobby, then stops and expects the saved-game count to have grown by one, so
 * later tests rely on earlier ones.
 */
package au.ralsarex.apex.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.Recorder;
import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.SaveFileUtil;
import hidden.Bootstrap;
import hidden.GameScreen;
import hidden.MapName;
import hidden.Match;
import hidden.PositionSample;
import hidden.RecordingState;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/* The older main window's Start: a Recorder runs ProcessCapture on the test's own "Apex Legends" window. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecordingTest {

    static GameScreen screen;
    /**
     * Incremented by whichever thread asks for a map-view repaint, hence atomic; the first test
     * zeroes it once the game has started.
     */
    static final AtomicInteger mapRepaints = new AtomicInteger();

    @BeforeAll
    static void open() throws Exception {
        // Deletes Export and rewrites an empty saves file, so the saved-game counts checked by
        // every test start at zero.
        WorkFolder.prepare("1");
        WorkFolder.linkTessdata();
        screen = new GameScreen();
        // The minimap frames are cut from this same map image, so it must exist before any in-game
        // or dropship frame is drawn.
        screen.writeArt("WorldsEdge");
        MainGUI.main(null);
        // Replaces the current manager on the event thread; calling super keeps every repaint
        // happening while it is counted.
        SwingUtilities.invokeAndWait(() -> RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
                if (component instanceof MainGUI.MapView) {
                    mapRepaints.incrementAndGet();
                }
                super.addDirtyRegion(component, x, y, w, h);
            }
        }));
        // Waits up to 30 s for the main frame to show; a null result fails the setup.
        assertNotNull(WorkFolder.waitForWindow(w -> w == MainGUI.frame, 30_000));
    }

    @AfterAll
    static void close() throws Exception {
        // Disposes the window and deletes the art files written by writeArt.
        screen.close();
    }

    /* An unranked game in progress: the minimap around (x, y), squads left, and the kill counter after its icon. */
    static BufferedImage inGame(int x, int y, int squads, int kills) {
        // The white 12x26 block at (1600, 95) sits just left of the kill number drawn at x 1630,
        // and the squads row is drawn at y 51, so its number's baseline is y 71.
        BufferedImage frame = GameScreen.blank();
        screen.minimap(frame, x, y, 315);
        squadsLeft(frame, squads, 51);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(1600, 95, 12, 26);
        g.dispose();
        GameScreen.text(frame, String.valueOf(kills), 1630, 117, 22);
        return frame;
    }

    /* The squads-left box of an unranked game: its number, then the words, in the row at y. */
    static void squadsLeft(BufferedImage frame, int squads, int y) {
        // The same row is used at y 51 in a game and at y 118 on the death screen, where it moves
        // down.
        GameScreen.text(frame, String.valueOf(squads), 1682, y + 20, 16);
        GameScreen.text(frame, "SQUADS LEFT", 1712, y + 19, 12);
    }

    /* Shows a new frame each second until done, at most a minute. */
    static void showUntil(String what, BooleanSupplier done, IntFunction<BufferedImage> frame) throws Exception {
        // done is checked before each frame, so nothing is shown if it already holds; after 60
        // frames, about a minute, the assertion fails with the message what.
        for (int step = 0; !done.getAsBoolean(); step++) {
            assertTrue(step < 60, what);
            screen.show(frame.apply(step));
            Thread.sleep(1000);
        }
    }

    static void press(String button) throws Exception {
        // Clicks on the event thread and waits for the click to finish; button takes the first
        // match and throws if none is found.
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI.frame.getContentPane(), button)::doClick);
    }

    /* Start, the lobby of World's Edge, then the dropship until its line is drawn. */
    static void startAGame() throws Exception {
        // The button label is chosen by whether the window already lists a saved game.
        press(MainGUI.matches.isEmpty() ? "Turn on Auto Record" : "Start Ralsarex");
        int[] frames = {0};
        // The counter is incremented on every check before the label is read, so checks 1 to 4 are
        // false and at least four lobby frames are shown before the map label can end the wait.
        showUntil("map read in the lobby", () -> frames[0]++ > 3 && "World's Edge".equals(label()), step -> GameScreen.lobby());
        // The minimap centre starts at (900, 1000) and moves 20 px right and 5 px down per frame
        // until the tracker reports a ship line.
        showUntil("dropship line seen", () -> Bootstrap.getShipLine() != null, step -> screen.dropship(900 + 20 * step, 1000 + 5 * step));
    }

    static String label() {
        try {
            // Reads the private static field by reflection; checked failures are rethrown
            // unchecked so label fits in a BooleanSupplier.
            return (String) WorkFolder.staticField(MainGUI.MapView.class, "label");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /* After a game, the recorder waits for the next one in the lobby. */
    static void awaitTheNextGame() throws Exception {
        showUntil("next game awaited", () -> WorkFolder.showsLabel(MainGUI.frame.getContentPane(), RecordingState.WAITING_GAME_START.getMessage()),
                step -> GameScreen.lobby());
    }

    /**
     * games is the total expected in the shared save file, and the last saved game is returned.
     */
    static Match stopAndTakeTheSavedGame(int games) throws Exception {
        awaitTheNextGame();
        // Taken before Stop so that the test can join the very thread it ended.
        Recorder recorder = (Recorder) WorkFolder.staticField(MainGUI.class, "recorder");
        press("Stop");
        // Waits up to 30 s, then asserts the thread has ended.
        recorder.join(30_000);
        assertFalse(recorder.isAlive());
        List<Match> saved = SaveFileUtil.loadMatches();
        assertEquals(games, saved.size());
        // The window's match list must agree with the file's count.
        assertEquals(games, MainGUI2Test.entries(MainGUI.matchList).size());
        return saved.get(games - 1);
    }

    @Test
    @Order(1)
    void startRecordsALocalGameUntilTheLobbyAndSavesIt() throws Exception {
        startAGame();
        mapRepaints.set(0);
        // The player moves 15 px diagonally per frame with 12 squads left and 2 kills shown.
        showUntil("kills and placement read", () -> Bootstrap.getKills().size() == 2 && Bootstrap.getPlacement() == 12,
                step -> inGame(1300 + 15 * step, 1100 + 15 * step, 12, 2));
        assertTrue(WorkFolder.showsLabel(MainGUI.frame.getContentPane(), "Placement: 12"));
        assertTrue(WorkFolder.showsLabel(MainGUI.frame.getContentPane(), "Kills: 2"));
        assertFalse(((List<?>) WorkFolder.staticField(MainGUI.MapView.class, "events")).isEmpty(), "live route");
        assertTrue(mapRepaints.get() > 0, "live route drawn");
        showUntil("game saved", () -> MainGUI.matches.size() == 1, step -> GameScreen.lobby());

        Match game = stopAndTakeTheSavedGame(1);
        assertEquals(MapName.WORLDSEDGE, game.getMap());
        // Two kills give two timestamps, and the saved frame count matches the placement read, 12.
        assertEquals(2, game.getTimestamps().size());
        assertEquals(12, game.getFrameCount());
        assertTrue(game.getPositions().size() >= 3);
        assertNotNull(game.getSettings(), "dropship line");
    }

    @Test
    @Order(2)
    void aSevenReadEarlyIsIgnoredAndAfterDeathThePlacementIsReadFromTheSpectatorRow() throws Exception {
        startAGame();
        int[] reads = {0};
        // Shows 7 kills with 15 squads left until a raw read of 7 is logged and at least four more
        // checks have passed; the next line asserts that none of those reads was counted as a
        // kill.
        showUntil("7 read again and again", () -> Bootstrap.getKillReads().stream().anyMatch(read -> read.getKills() == 7) && reads[0]++ > 3,
                step -> inGame(1300 + 15 * step, 1100, 15, 7));
        assertEquals(0, Bootstrap.getKills().size());
        showUntil("a kill counted", () -> Bootstrap.getKills().size() == 1, step -> inGame(1400 + 15 * step, 1100, 15, 1));

        List<PositionSample> events = Bootstrap.getEvents();
        // The death frame has "LIVE" where the lobby's "PLAY" is, the squads row moved to y 118
        // and no minimap; the wait ends on placement 9 with the last position sample at the
        // origin.
        showUntil("death seen", () -> Bootstrap.getPlacement() == 9 && events.get(events.size() - 1).isAtOrigin(), step -> {
            BufferedImage dead = GameScreen.blank();
            GameScreen.text(dead, "LIVE", 900, 55, 28);
            squadsLeft(dead, 9, 118);
            return dead;
        });
        showUntil("game saved", () -> MainGUI.matches.size() == 2, step -> GameScreen.lobby());

        Match game = stopAndTakeTheSavedGame(2);
        assertEquals(1, game.getTimestamps().size());
        assertEquals(9, game.getFrameCount());
    }

    @Test
    @Order(3)
    void theChampionBannerEndsTheGameAtFirstAndAShortGameIsNotSaved() throws Exception {
        startAGame();
        showUntil("placement read", () -> Bootstrap.getPlacement() == 3, step -> inGame(1300 + 15 * step, 1100, 3, 0));
        // The banner alone ends the game, and the saved frame count is then 1.
        showUntil("game saved", () -> MainGUI.matches.size() == 3, step -> {
            BufferedImage champion = GameScreen.blank();
            GameScreen.text(champion, "YOU ARE THE", 780, 395, 34);
            return champion;
        });
        assertEquals(1, MainGUI.matches.get(2).getFrameCount());

        awaitTheNextGame();
        showUntil("next game started", () -> !Bootstrap.getEvents().isEmpty(), step -> screen.dropship(900, 1000));
        List<PositionSample> shortGame = Bootstrap.getEvents();
        // Waits until the tracker hands back a different events list object, which happens once
        // the short game ends in the lobby.
        showUntil("short game ended", () -> Bootstrap.getEvents() != shortGame, step -> GameScreen.lobby());
        // The short game shows placement 20, yet the saved count stays at 3 and the last saved
        // game is still the champion game.
        assertTrue(WorkFolder.showsLabel(MainGUI.frame.getContentPane(), "Placement: 20"));
        assertEquals(1, stopAndTakeTheSavedGame(3).getFrameCount());
    }
}
