/*
 * Checks the licence dialog shown on start. OK stays disabled and the main window hidden until the
 * agreement box is ticked; OK then shows the main window and stores the EULA preference as 1.
 */
package au.ralsarex.apex.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.SaveFileUtil;
import java.awt.Dialog;
import java.awt.Window;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class LicenceDialogTest {

    @Test
    void okIsEnabledOnlyOnceTickedAndOpensTheMainWindow() throws Exception {
        WorkFolder.prepare("0");
        MainGUI2.main(null);
        Window eula = WorkFolder.waitForWindow(w -> w instanceof Dialog && "End User License Agreement".equals(((Dialog) w).getTitle()), 30_000);
        JDialog dialog = (JDialog) eula;
        JButton ok = WorkFolder.find(dialog.getContentPane(), JButton.class, b -> "Ok".equals(b.getText())).get(0);
        // The first JCheckBox in the dialog is taken as the agreement box.
        JCheckBox agree = WorkFolder.find(dialog.getContentPane(), JCheckBox.class, b -> true).get(0);
        assertFalse(ok.isEnabled());
        assertFalse(MainGUI2.mainFrame.isShowing());

        // Clicks go through invokeAndWait so that the state asserted next reflects the finished
        // click on the event thread.
        SwingUtilities.invokeAndWait(agree::doClick);
        assertTrue(ok.isEnabled());
        SwingUtilities.invokeAndWait(ok::doClick);

        assertTrue(MainGUI2.mainFrame.isShowing());
        assertEquals("1", SaveFileUtil.getPreference("EULA"));
    }
}
