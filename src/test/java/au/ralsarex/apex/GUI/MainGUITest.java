/*
 * Runs the older main window, MainGUI, through the same checks on the same three saved games,
 * reusing MainGUI2Test's rows and list helpers. Its start does not wait for a window. The Order 1
 * test accepts the licence dialog, and each later test relies on the main frame it leaves showing.
 * The tests share one window, so the delete runs last.
 */
package au.ralsarex.apex.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.SaveFileUtil;
import hidden.Match;
import hidden.OcrMatch;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.opencv.core.Point;

/* The older main window, on the same saved games as MainGUI2Test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainGUITest {

    static Match win;
    static Match stream;
    static Match old;

    @BeforeAll
    static void start() throws Exception {
        // The first argument is 0 here, as in LicenceDialogTest, and the licence dialog is then
        // accepted by the Order 1 test.
        WorkFolder.prepare("0", MainGUI2Test.WIN, MainGUI2Test.STREAM, MainGUI2Test.OLD);
        // main returns without waiting for a window, and the games are read from MainGUI.matches
        // right after, so they must already be loaded by then.
        MainGUI.main(null);
        win = game(1);
        stream = game(14);
        old = game(5);
    }

    /**
     * The same getFrameCount lookup as MainGUI2Test, over MainGUI.matches.
     */
    static Match game(int placement) {
        return MainGUI2Test.game(MainGUI.matches, placement);
    }

    static List<ImageButton> entries() {
        return MainGUI2Test.entries(MainGUI.matchList);
    }

    static void click(Match game) throws Exception {
        MainGUI2Test.click(MainGUI.matchList, game);
    }

    @Test
    @Order(1)
    void licenceDialogShowsTheWindowOnlyOnceAccepted() throws Exception {
        JDialog dialog = (JDialog) WorkFolder.waitForWindow(w -> w instanceof Dialog && "End User License Agreement".equals(((Dialog) w).getTitle()), 30_000);
        assertNotNull(dialog);
        JButton ok = WorkFolder.button(dialog.getContentPane(), "Ok");
        assertFalse(ok.isEnabled());
        assertFalse(MainGUI.frame.isShowing());
        // Ticks the first checkbox, then clicks OK; only after that must the frame be showing.
        SwingUtilities.invokeAndWait(WorkFolder.find(dialog.getContentPane(), JCheckBox.class, b -> true).get(0)::doClick);
        SwingUtilities.invokeAndWait(ok::doClick);
        assertTrue(MainGUI.frame.isShowing());
        assertEquals("1", SaveFileUtil.getPreference("EULA"));
    }

    @Test
    @Order(2)
    void savedGamesAreListedAndAClickShowsTheGameAndItsStats() throws Exception {
        assertEquals(3, entries().size());
        ImageButton winEntry = MainGUI2Test.entry(MainGUI.matchList, win);
        // The whole label text is checked, including the two spaces before the bar, and WIN's
        // entry must hold exactly one such label.
        assertEquals(List.of("KILLS: 2  | PLACEMENT: 1"), WorkFolder.find(winEntry, JLabel.class, l -> l.getText().startsWith("KILLS")).stream().map(JLabel::getText).toList());
        click(win);
        assertEquals(win, MainGUI.matchList.getSelectedMatch());
        assertTrue(WorkFolder.showsLabel(MainGUI.frame.getContentPane(), "Game Date: 2026-Dec-01 20:15"));
        assertTrue(WorkFolder.showsLabel(MainGUI.frame.getContentPane(), "Kills: 2"));
        assertTrue(WorkFolder.showsLabel(MainGUI.frame.getContentPane(), "Placement: 1"));
        // WIN's five route entries give a slider maximum of 5 and five events; killIndices holds
        // WIN's sixth field, 2 and 3.
        assertEquals(5, MainGUI.timeSlider.getMaximum());
        assertEquals(5, ((List<?>) WorkFolder.staticField(MainGUI.MapView.class, "events")).size());
        assertEquals(List.of(2, 3), WorkFolder.staticField(MainGUI.MapView.class, "killIndices"));
        assertNotNull(WorkFolder.staticField(MainGUI.MapView.class, "flightLine"));
    }

    @Test
    @Order(3)
    void upDownAndTheSortComboMoveThroughTheList() throws Exception {
        // Selects the middle entry so that one Up press moves to the first.
        click(entries().get(1).getHandler());
        KeyEvent up = new KeyEvent(MainGUI.matchList, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        // MatchListKeyListener wires ArrowKeyScroller to MainGUI's list, so the press moves
        // MainGUI.matchList's selection.
        SwingUtilities.invokeAndWait(() -> new MatchListKeyListener().keyPressed(up));
        assertEquals(entries().get(0).getHandler(), MainGUI.matchList.getSelectedMatch());

        // The sort check leaves the first sort selected afterwards.
        MainGUI2Test.assertSortsEachWay(MainGUI.frame.getContentPane(), MainGUI.matchList, win, stream, old);
    }

    @Test
    @Order(4)
    void replaySliderAndCheckboxesRedrawTheMap() throws Exception {
        click(win);
        SwingUtilities.invokeAndWait(() -> MainGUI.timeSlider.setValue(2));
        assertTrue(WorkFolder.showsLabel(MainGUI.frame.getContentPane(), "1:00 / 4:00"));
        // Moved to the end so the whole route is on the map before each layer is toggled.
        SwingUtilities.invokeAndWait(() -> MainGUI.timeSlider.setValue(5));
        MainGUI.MapView map = WorkFolder.find(MainGUI.frame.getContentPane(), MainGUI.MapView.class, m -> true).get(0);
        // Three layers here; each pair of clicks leaves its box as it was.
        for (JCheckBox box : List.of(MainGUI.flightTrailsBox, MainGUI.zonesBox, MainGUI.linesBox)) {
            int[] shown = WorkFolder.paint(map);
            SwingUtilities.invokeAndWait(box::doClick);
            assertFalse(Arrays.equals(shown, WorkFolder.paint(map)), box.getText());
            SwingUtilities.invokeAndWait(box::doClick);
        }
    }

    @Test
    @Order(5)
    void zonesOfOneSizeAFractionApartAreDrawnNested() throws Exception {
        MainGUI.MapView map = WorkFolder.find(MainGUI.frame.getContentPane(), MainGUI.MapView.class, m -> true).get(0);
        // Two markers of size 300, only 1.5 apart on x.
        MainGUI.MapView.setMarkers(List.of(new OcrMatch(new Point(1024, 1024), 300, 1, 0, 0, false), new OcrMatch(new Point(1025.5, 1024), 300, 1, 0, 0, false)));
        BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painted into an off-screen image on the test thread; the 10 s preemptive timeout fails
        // the test if painting never returns.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> map.paint(image.getGraphics()));
        List<?> nested = (List<?>) WorkFolder.staticField(MainGUI.MapView.class, "markers");
        // After painting, both stored markers share one position, which the test name calls
        // nested.
        assertEquals(((OcrMatch) nested.get(0)).getPosition(), ((OcrMatch) nested.get(1)).getPosition());
    }

    @Test
    @Order(5)
    void exportAndTwitchLogin() throws Exception {
        click(win);
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI.frame.getContentPane(), "Export")::doClick);
        // Only WIN's date-named export is checked here.
        assertTrue(new File("Export/2026-Dec-01-20-15.png").isFile());

        SwingUtilities.invokeAndWait(WorkFolder.find(MainGUI.frame.getContentPane(), JMenu.class, m -> "Settings".equals(m.getText())).get(0).getItem(0)::doClick);
        JFrame settings = (JFrame) WorkFolder.waitForWindow(w -> w instanceof Frame && "Settings for Twitch Login".equals(((Frame) w).getTitle()), 5_000);
        List<JTextField> fields = WorkFolder.find(settings.getContentPane(), JTextField.class, f -> true);
        fields.get(0).setText("/tmp/chrome-data");
        // Both fields are replaced before Save, and both preference keys must then hold the new
        // text.
        fields.get(1).setText("Profile 2");
        SwingUtilities.invokeAndWait(WorkFolder.button(settings.getContentPane(), "Save")::doClick);
        assertEquals("/tmp/chrome-data", SaveFileUtil.getPreference("user-data-dir"));
        assertEquals("Profile 2", SaveFileUtil.getPreference("profile-directory"));
    }

    @Test
    @Order(6)
    void deleteRemovesTheGameFromTheFileAndTheList() throws Exception {
        click(win);
        SwingUtilities.invokeAndWait(WorkFolder.button(MainGUI.frame.getContentPane(), "Delete")::doClick);
        // WIN's timestamp must be gone from the save file, and no remaining entry may share WIN's
        // date.
        assertFalse(Files.readString(Path.of("Saves/saves.csv")).contains("01-Dec-2026 20:15:00"));
        assertEquals(2, entries().size());
        assertTrue(entries().stream().noneMatch(b -> b.getHandler().getDate().equals(win.getDate())));
    }
}
