/*
 * Drives the newer main window end to end on three saved games, WIN, STREAM and OLD, which are
 * written into a prepared work folder before MainGUI2 starts. All tests share that one window and
 * its static state, so their @Order values matter. The empty delete runs before anything is
 * selected, and the real delete runs last because it removes WIN from the save file and from the
 * list. The static helpers that take a list or a window are reused by MainGUITest for the older
 * window.
 */
package au.ralsarex.apex.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.SaveFileUtil;
import hidden.Match;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.opencv.core.Point;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainGUI2Test {

    /**
     * WIN's fifth field holds five comma-separated entries, from 0 to 240000; they match the
     * slider maximum of 5 and the 4:00 total checked later.
     */
    static final String WIN = "\"754000\",\"01-Dec-2026 20:15:00\",\"World's Edge\",\"\",\"0-1000.0-1000.0,60000-1100.0-1050.0,120000-1200.0-1100.0,180000-1300.0-1200.0,240000-0.0-0.0\",\"2,3\",\"1\",\"300-1024.0-1024.0\",\"1;200.0,0.0;1800.0,2048.0\",\"500.0-500.0\",\"600.0-600.0\",\"700.0-700.0\",\"\",\"Ranked\"";
    /**
     * Only STREAM has a fourth field, somechannel, which shows in its list entry and prefixes its
     * export file name. Its first field, 322000, appears as TIME: 5:22 when read as milliseconds:
     * 322 s is 5 min 22 s.
     */
    static final String STREAM = "\"322000\",\"02-Dec-2026 21:00:05\",\"Olympus\",\"somechannel\",\"0-300.0-300.0,30000-400.0-350.0,60000-0.0-0.0\",\"\",\"14\",\"\",\"2\",\"\",\"\",\"\",\"\",\"Unranked\"";
    static final String OLD = "\"900000\",\"30-Nov-2026 18:00:00\",\"Kings Canyon\",\"\",\"0-800.0-800.0,90000-900.0-900.0,180000-0.0-0.0\",\"1\",\"5\",\"\",\"1\",\"\",\"\",\"\",\"\",\"Unranked\"";

    /**
     * Filled once in start; entry lookups need these to be the same objects the list panel holds.
     */
    static Match win;
    static Match stream;
    static Match old;

    @BeforeAll
    static void start() throws Exception {
        // Unlike LicenceDialogTest's 0, the first argument here is 1, and the test waits for the
        // main frame itself rather than for the licence dialog.
        WorkFolder.prepare("1", WIN, STREAM, OLD);
        MainGUI2.main(null);
        assertNotNull(WorkFolder.waitForWindow(w -> w == MainGUI2.mainFrame, 30_000));
        // Each game is picked by getFrameCount: 1 for WIN, 14 for STREAM and 5 for OLD.
        win = game(1);
        stream = game(14);
        old = game(5);
    }

    static Match game(int placement) {
        return game(MainGUI2.games, placement);
    }

    static List<ImageButton> entries() {
        return entries(MainGUI2.myMapListPanel);
    }

    static void click(Match game) throws Exception {
        click(MainGUI2.myMapListPanel, game);
    }

    /* The helpers below serve both main windows' tests: each hands in its own list of saved games. */
    static Match game(List<Match> games, int placement) {
        // orElseThrow fails the caller when no game has that value; if several do, the first in
        // list order wins.
        return games.stream().filter(g -> g.getFrameCount() == placement).findFirst().orElseThrow();
    }

    static List<ImageButton> entries(Container list) {
        return WorkFolder.find(list, ImageButton.class, b -> true);
    }

    static ImageButton entry(Container list, Match game) {
        // Matches by identity, so the Match must be the very object the entry was built with.
        return entries(list).stream().filter(b -> b.getHandler() == game).findFirst().orElseThrow();
    }

    static void click(Container list, Match game) throws Exception {
        // Clicks on the event thread and waits, so selection and labels are updated before the
        // caller asserts.
        SwingUtilities.invokeAndWait(entry(list, game)::doClick);
    }

    /* Each entry of the sort combo orders the list top to bottom by date, kills, placement or duration, both ways. */
    static void assertSortsEachWay(Container window, Container list, Match win, Match stream, Match old) throws Exception {
        @SuppressWarnings("unchecked")
        JComboBox<String> sort = WorkFolder.find(window, JComboBox.class, c -> String.valueOf(c.getItemAt(0)).startsWith("Date (desc)")).get(0);
        // Each odd index expects the reverse of the entry before it. For example, index 0, Date
        // (desc), expects STREAM, WIN, OLD, so STREAM is the newest game and OLD the oldest.
        List<List<Match>> expected = List.of(
                List.of(stream, win, old), List.of(old, win, stream),
                List.of(stream, old, win), List.of(win, old, stream),
                List.of(win, old, stream), List.of(stream, old, win),
                List.of(stream, win, old), List.of(old, win, stream));
        for (int i = 0; i < expected.size(); i++) {
            // A copy of i is needed because the lambda can capture only an effectively final
            // variable.
            int index = i;
            SwingUtilities.invokeAndWait(() -> sort.setSelectedIndex(index));
            // The combo's item text is the failure message, naming the sort that gave the wrong
            // order.
            assertEquals(expected.get(i), entries(list).stream().map(ImageButton::getHandler).collect(Collectors.toList()), sort.getItemAt(i));
        }
        // Restores the first sort so that later tests find the list in its starting order.
        SwingUtilities.invokeAndWait(() -> sort.setSelectedIndex(0));
    }

    @Test
    @Order(0)
    void deleteWithNoGameSelectedKeepsEveryGame() throws Exception {
        // Order 0 runs before any click, so nothing is selected yet.
        assertNull(MainGUI2.myMapListPanel.getSelectedGame());
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI2.mainFrame.getContentPane(), "Delete")::doClick);
        // A delete with no selection must leave all three games both in memory and on screen.
        assertEquals(3, MainGUI2.games.size());
        assertEquals(3, entries().size());
    }

    @Test
    @Order(1)
    void savedGamesAreListedAndAClickShowsTheGame() throws Exception {
        assertEquals(3, MainGUI2.games.size());
        assertEquals(3, entries().size());
        ImageButton winEntry = entry(MainGUI2.myMapListPanel, win);
        assertEquals(new Color(218, 165, 32), WorkFolder.find(winEntry, JLabel.class, l -> l.getText().startsWith("KILLS")).get(0).getForeground());
        assertFalse(WorkFolder.find(MainGUI2.myMapListPanel, JLabel.class, l -> l.getText().equals("TIME: 5:22 | STREAM: somechannel")).isEmpty());

        click(win);
        assertEquals(win, MainGUI2.myMapListPanel.getSelectedGame());
        assertTrue(WorkFolder.showsLabel(MainGUI2.mainFrame.getContentPane(), "Game Date: 2026-Dec-01 20:15"));
        assertTrue(WorkFolder.showsLabel(MainGUI2.mainFrame.getContentPane(), "Kills: 2"));
        assertTrue(WorkFolder.showsLabel(MainGUI2.mainFrame.getContentPane(), "Placement: 1"));
        assertEquals(5, MainGUI2.slider.getMaximum());
        // Per these asserts, WIN's tenth, eleventh and twelfth fields feed beaconPoints, rcPoints
        // and evoPoints.
        assertEquals(List.of(new Point(700, 700)), List.copyOf((Collection<?>) WorkFolder.staticField(MainGUI2.MapView.class, "evoPoints")));
        assertEquals(List.of(new Point(500, 500)), List.copyOf((Collection<?>) WorkFolder.staticField(MainGUI2.MapView.class, "beaconPoints")));
        assertEquals(List.of(new Point(600, 600)), List.copyOf((Collection<?>) WorkFolder.staticField(MainGUI2.MapView.class, "rcPoints")));
        assertEquals(1, ((List<?>) WorkFolder.staticField(MainGUI2.MapView.class, "zones")).size());
        assertNotNull(WorkFolder.staticField(MainGUI2.MapView.class, "measureLine"));
    }

    @Test
    @Order(2)
    void upAndDownSelectTheNeighbouringGame() throws Exception {
        // Starts from the middle of three entries, so one Up reaches the first and two Downs reach
        // the third.
        click(entries().get(1).getHandler());
        KeyEvent up = new KeyEvent(MainGUI2.myMapListPanel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        KeyEvent down = new KeyEvent(MainGUI2.myMapListPanel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        // Each press goes to a fresh ArrowKeyScroller, so the move depends only on the selection
        // the list panel holds.
        SwingUtilities.invokeAndWait(() -> new ArrowKeyScroller().keyPressed(up));
        assertEquals(entries().get(0).getHandler(), MainGUI2.myMapListPanel.getSelectedGame());
        SwingUtilities.invokeAndWait(() -> new ArrowKeyScroller().keyPressed(down));
        SwingUtilities.invokeAndWait(() -> new ArrowKeyScroller().keyPressed(down));
        assertEquals(entries().get(2).getHandler(), MainGUI2.myMapListPanel.getSelectedGame());
    }

    @Test
    @Order(3)
    void sortComboOrdersTheListEachWay() throws Exception {
        assertSortsEachWay(MainGUI2.mainFrame.getContentPane(), MainGUI2.myMapListPanel, win, stream, old);
    }

    @Test
    @Order(4)
    void replaySliderDrawsTheRouteUpToItAndShowsTheTime() throws Exception {
        click(win);
        // At value 2 the route reaches its second entry, 60000, shown as 1:00, and the trail holds
        // two points; 240000 gives the 4:00 total.
        SwingUtilities.invokeAndWait(() -> MainGUI2.slider.setValue(2));
        assertTrue(WorkFolder.showsLabel(MainGUI2.mainFrame.getContentPane(), "1:00 / 4:00"));
        assertEquals(2, ((List<?>) WorkFolder.staticField(MainGUI2.MapView.class, "trail")).size());
        SwingUtilities.invokeAndWait(() -> MainGUI2.slider.setValue(5));
        assertTrue(WorkFolder.showsLabel(MainGUI2.mainFrame.getContentPane(), "4:00 / 4:00"));
    }

    @Test
    @Order(5)
    void checkboxesShowAndHideTheirLayers() throws Exception {
        click(win);
        for (JCheckBox box : List.of(MainGUI2.traceCheckBox, MainGUI2.zoneCheckBox, MainGUI2.lineCheckBox, MainGUI2.beaconCheckBox)) {
            // Pixels are compared before and after unticking; the second click ticks the box
            // again, so the next box and later tests paint every layer.
            int[] shown = WorkFolder.paint(MainGUI2.mapView);
            SwingUtilities.invokeAndWait(box::doClick);
            assertFalse(box.isSelected());
            assertFalse(Arrays.equals(shown, WorkFolder.paint(MainGUI2.mapView)), box.getText());
            SwingUtilities.invokeAndWait(box::doClick);
        }
    }

    @Test
    @Order(6)
    void exportWritesTheShownMapNamedByStreamAndDate() throws Exception {
        click(win);
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI2.mainFrame.getContentPane(), "Export")::doClick);
        // With no stream channel, the file is named by the game's date alone.
        assertTrue(new File("Export/2026-Dec-01-20-15.png").isFile());
        // The label holds the absolute form of ./Export/..., with the ./ segment kept, so the
        // expected text is built the same way.
        assertTrue(WorkFolder.showsLabel(MainGUI2.mainFrame.getContentPane(), "Saved export to: " + new File("./Export/2026-Dec-01-20-15.png").getAbsolutePath()));
        click(stream);
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI2.mainFrame.getContentPane(), "Export")::doClick);
        // STREAM's channel comes before the date in the file name.
        assertTrue(new File("Export/somechannel-2026-Dec-02-21-00.png").isFile());
    }

    @Test
    @Order(7)
    void twitchLoginShowsAndSavesTheChromeProfile() throws Exception {
        // Stored before the window opens, so the first field must show it.
        SaveFileUtil.setPreference("user-data-dir", "/home/user/chrome");
        JMenuItem item = WorkFolder.find(MainGUI2.mainFrame.getContentPane(), JMenu.class, m -> "Settings".equals(m.getText())).get(0).getItem(0);
        SwingUtilities.invokeAndWait(item::doClick);
        JFrame settings = (JFrame) WorkFolder.waitForWindow(w -> w instanceof Frame && "Settings for Twitch Login".equals(((Frame) w).getTitle()), 5_000);
        List<JTextField> fields = WorkFolder.find(settings.getContentPane(), JTextField.class, f -> true);
        assertEquals("/home/user/chrome", fields.get(0).getText());
        fields.get(0).setText("/tmp/chrome-data");
        fields.get(1).setText("Profile 1");
        // Save must store both fields under their keys and dispose the window, so it no longer
        // shows.
        SwingUtilities.invokeAndWait(WorkFolder.find(settings.getContentPane(), JButton.class, b -> "Save".equals(b.getText())).get(0)::doClick);
        assertEquals("/tmp/chrome-data", SaveFileUtil.getPreference("user-data-dir"));
        assertEquals("Profile 1", SaveFileUtil.getPreference("profile-directory"));
        assertFalse(settings.isShowing());
    }

    @Test
    @Order(7)
    void eventLogListsEveryEventTheTrackerLoggedWhileRecording() throws Exception {
        // Starts recording so that the tracker writes the lines the log dialog shows.
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI2.mainFrame.getContentPane(), "Turn on Auto Record")::doClick);
        // invokeLater lets the test go on while the Event Log dialog is open; invokeAndWait would
        // block until the click handler returned.
        SwingUtilities.invokeLater(WorkFolder.button(MainGUI2.mainFrame.getContentPane(), "Event Log")::doClick);
        waitForLog("Recording locally played game of apex");
        @SuppressWarnings("unchecked")
        JComboBox<String> language = WorkFolder.find(MainGUI2.mainFrame.getContentPane(), JComboBox.class, c -> c.getItemCount() == 3 && "Japanese".equals(c.getItemAt(2))).get(0);
        SwingUtilities.invokeAndWait(() -> language.setSelectedIndex(1));
        waitForLog("Language manually set to: ENGLISH");
        SwingUtilities.invokeAndWait(() -> language.setSelectedIndex(2));
        waitForLog("Language manually set to: JAPANESE");

        List<String> logged = MainGUI2.recorder.getResult().getLogLines();
        // The dialog text must be exactly the recorder's log lines, one per line, in order.
        assertEquals(logged, Arrays.asList(MainGUI2.eventLog.getText().split("\n")));
        JDialog dialog = (JDialog) WorkFolder.waitForWindow(w -> w instanceof JDialog && "Event Log".equals(((JDialog) w).getTitle()), 1_000);
        SwingUtilities.invokeAndWait(WorkFolder.button(dialog.getContentPane(), "Close")::doClick);
        // Stop ends the recording started above.
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI2.mainFrame.getContentPane(), "Stop")::doClick);
    }

    static void waitForLog(String line) throws InterruptedException {
        // Polls up to 100 times with 100 ms sleeps, about 10 s in all, then asserts, naming the
        // missing line on failure.
        for (int i = 0; i < 100 && !MainGUI2.eventLog.getText().contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(MainGUI2.eventLog.getText().contains(line), line);
    }

    @Test
    @Order(8)
    void deleteRemovesTheGameFromTheFileAndTheListAndSelectsANeighbour() throws Exception {
        click(win);
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI2.mainFrame.getContentPane(), "Delete")::doClick);
        // The save file must no longer hold WIN's timestamp.
        assertFalse(Files.readString(Path.of("Saves/saves.csv")).contains("01-Dec-2026 20:15:00"));
        assertEquals(2, MainGUI2.games.size());
        assertEquals(2, entries().size());
        // A neighbour is selected afterwards, and it must not have WIN's date.
        assertNotNull(MainGUI2.myMapListPanel.getSelectedGame());
        assertNotEquals(win.getDate(), MainGUI2.myMapListPanel.getSelectedGame().getDate());
    }
}
