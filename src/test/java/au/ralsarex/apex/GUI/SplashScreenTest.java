/*
 * Starts the app through the splash screen with EULA set to 0 and no update site running, and
 * expects within 60 s the licence dialog, the main window titled with the app version and holding
 * at least five components, and the splash no longer showing.
 */
package au.ralsarex.apex.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.WorkFolder;
import au.ralsarex.apex.util.VersionChecker;
import java.awt.Dialog;
import java.awt.Window;
import org.junit.jupiter.api.Test;

class SplashScreenTest {

    @Test
    void startWithUpdateSiteUnreachableOpensMainWindowAndLicenceDialog() throws Exception {
        WorkFolder.prepare("0");
        SplashScreen.main(new String[0]);

        Window eula = WorkFolder.waitForWindow(w -> w instanceof Dialog && "End User License Agreement".equals(((Dialog) w).getTitle()), 60_000);
        assertNotNull(eula, "licence dialog");
        assertEquals("Ralsarex v" + VersionChecker.appVersion, MainGUI2.mainFrame.getTitle());
        assertTrue(MainGUI2.mainFrame.getContentPane().getComponentCount() >= 5, "main window built");
        assertFalse(SplashScreen.frame.isShowing(), "splash closed");
    }
}
